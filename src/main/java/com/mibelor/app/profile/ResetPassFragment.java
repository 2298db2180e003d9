/*
 * Final step of a password reset opened from a link. It reads the restoreKey and userName query
 * parameters from the launching intent's URI, fills the two fields with them, and lets the user
 * type a new password with a show-password toggle. The new password is checked locally and then
 * sent in a ResetPassword request along with the stored name and key. Success starts MainActivity.
 * A URI without restoreKey starts MainActivity at once instead.
 */
package com.mibelor.app.profile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.mibelor.app.MainActivity;
import com.mibelor.app.R;
import com.mibelor.app.basecomponents.BaseVolleyFragment;
import com.mibelor.app.common.interfaces.ListenerId;
import com.mibelor.app.networkwrappers.GsonRequest;
import com.mibelor.app.networkwrappers.UserWrapper;
import com.mibelor.app.profile.controllers.InputValidator;

public class ResetPassFragment extends BaseVolleyFragment {
	
	private EditText userNameReset;
	private EditText userKeyReset;
	private EditText userNewPassReset;

	private CheckBox show_password4;
	
	private Button passReset;
	
	/**
	 * Both come from the intent URI; the reset request sends these stored values, not the text in
	 * the two prefilled fields.
	 */
	private String restore_key = null;
	private String user_name = null;
	private InputValidator validator;
	private UserWrapper userWrapper;
	
	@Override
	public void onCreate(Bundle onSavedInstanceState) {
		super.onCreate(onSavedInstanceState);
		validator = new InputValidator(getActivity());
		validator.setUi(this);
		userWrapper = new UserWrapper(getActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View v = inflater.inflate(R.layout.fragment_reset_password, container, false);
		if (v != null) {
			userNameReset = (EditText) v.findViewById(R.id.UserNameReset);
			userKeyReset = (EditText) v.findViewById(R.id.UserKeyReset);
			userNewPassReset = (EditText) v.findViewById(R.id.UserNewPassReset);
			show_password4 = (CheckBox) v.findViewById(R.id.show_password4);
			passReset = (Button) v.findViewById(R.id.PassReset);
		}
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		show_password4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		        if(isChecked){
		        	userNewPassReset.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
		        }else{
		        	userNewPassReset.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		        }
		    }
		});
		
		// parsing url 
		if (getActivity() != null) {
			Uri data = getActivity().getIntent().getData();
			
			// Only restoreKey decides the branch; userName may be missing, leaving user_name null.
			if (data != null && data.getQueryParameter("restoreKey") != null ) {
				restore_key = data.getQueryParameter("restoreKey");
				user_name = data.getQueryParameter("userName");		
				init_parameters();
				} else {
					// MainActivity is started, but this activity is not finished, and the reset
					// button listener below is still attached.
					startActivity(new Intent(getActivity(), MainActivity.class));
				}
				} else {
					startActivity(new Intent(getActivity(), MainActivity.class));
				}
		
		passReset.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				resetPassword();
				}
			});
		}
	
	@Override
	public void onResume() {
		super.onResume();
		validator.onResume(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		validator.onStop();
	}
	
	private void init_parameters() {
		userNameReset.setText(user_name);
		userKeyReset.setText(restore_key);
	}
	
	//Change Password
	public void resetPassword(){
		// Falls back to an empty string, so the validator gets "" rather than null when the field
		// has no text.
		String s = "";
		if (userNewPassReset.getText() != null) {
			s = userNewPassReset.getText().toString();
		}
		String error = validator.checkPasswordFormat(s);
		userNewPassReset.setError(error);
		if (error != null) {
			return;
		}
		// The name and key sent are the fields read from the URI, so edits to the prefilled fields
		// have no effect on the request.
		GsonRequest<Object> resetRequest = userWrapper.ResetPassword(user_name, restore_key, userNewPassReset.getText().toString(), new ListenerId<Object>() {
			@Override
			public void onResponse(Object o, int connectionId) {
				onConnectionFinished(connectionId);
				// A successful reset opens MainActivity; failures go to basicErrorListenerId from
				// the base class.
				startActivity(new Intent(getActivity(), MainActivity.class));
			}			
		}, basicErrorListenerId);

		addToQueue(resetRequest);

	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void refresh() {
		super.refresh();
		// Nothing is reloaded, so the swipe spinner is stopped at once.
		mSwipeRefreshLayout.setRefreshing(false);
	}
}
