/*
 * Forgot-password screen: the user enters an email, which is checked for format as it is typed. On
 * a button press the email is checked again, the keyboard is hidden and a SendResetPasswordKey
 * request is queued. A successful response shows a mail-sent toast and finishes the host activity,
 * and failures go to the base class's basicErrorListenerId. onStop cancels queued requests tagged
 * with this class's simple name.
 */
package com.mibelor.app.profile;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.mibelor.app.App;
import com.mibelor.app.R;
import com.mibelor.app.basecomponents.BaseVolleyFragment;
import com.mibelor.app.common.interfaces.ListenerId;
import com.mibelor.app.networkwrappers.GsonRequest;
import com.mibelor.app.networkwrappers.UserWrapper;
import com.mibelor.app.profile.controllers.InputValidator;

public class ResetFragment extends BaseVolleyFragment {
	
	private EditText email;
	private InputValidator validator;
	private UserWrapper userWrapper;
	private Button reset;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Context mContext = getActivity();
		validator = new InputValidator(mContext);
		validator.setUi(this);
		userWrapper = new UserWrapper(mContext);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.fragment_reset, container, false);
		if (v != null) {
			email = (EditText) v.findViewById(R.id.email);
			reset = (Button) v.findViewById(R.id.reset);
		}
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		refresh();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		validator.onResume(this);
	}
	
	@Override
	public void onStop() {
		validator.onStop();
		
		// Pending requests are cancelled before super.onStop, so no response arrives after the
		// fragment has stopped.
		App.getInstance().cancelPendingRequests(getClass().getSimpleName());
		super.onStop();
	}
	
	@Override
	public void refresh() {
		super.refresh();
		
		initializeEmail();
		initializeReset();
		
		mSwipeRefreshLayout.setRefreshing(false);
	}
	
	private void initializeReset() {
		
	 reset.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			close();
			
			// A format error is shown on the field and stops the send. When getText() is null the
			// check is skipped and execution continues.
			if (email.getText() != null) {
				String message = validator.checkEmailFromat(email.getText().toString());
				email.setError(message);
				if (message != null) {
					return;
				}
			}
			
			// The keyboard is hidden only once the email has passed, so a failing field keeps the
			// keyboard up for correction.
			hideKeyboard();
			
			String femail = email.getText().toString();
			GsonRequest<Object> passRequest = userWrapper.SendResetPasswordKey(femail, new ListenerId<Object>() {

				@Override
				public void onResponse(final Object o, int connectionId) {
					onConnectionFinished(connectionId);
					
					// The toast appears before finish() closes the host activity and this screen
					// with it.
					Toast.makeText(getActivity(),
							R.string.mail_sent,
							Toast.LENGTH_SHORT).show();
					getActivity().finish();					
				}
			}, basicErrorListenerId);

			addToQueue(passRequest);
		}
	});
	}
	
	/**
	 * An empty field clears the error instead of reporting a bad format. No availability check
	 * runs here, unlike registration.
	 */
	private void initializeEmail() {
		
		email.addTextChangedListener(new TextWatcher() {		
			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
				if (s != null && s.length() > 0) {
					String message = validator.checkEmailFromat(s.toString());
					email.setError(message);
				} else {
					email.setError(null);
				}
				
			}	
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}	
			@Override
			public void afterTextChanged(Editable arg0) {			
			}
		});		
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		// Every item except index 1 is disabled and hidden.
		for(int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (i != 1 ) {
				item.setEnabled(false);
				item.setVisible(false);
			}
		}
	}
	
	private void hideKeyboard() {
		Activity mActivity = getActivity();
		if (mActivity != null) {
			InputMethodManager inputManager = (InputMethodManager) mActivity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			View focusView = mActivity.getCurrentFocus();
			// All four checks are needed: the activity, the input service, a focused view and its
			// window token. If any is missing the keyboard is simply left open.
			if (inputManager != null && focusView != null && focusView.getWindowToken() != null) {
				inputManager.hideSoftInputFromWindow(focusView.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}
}
