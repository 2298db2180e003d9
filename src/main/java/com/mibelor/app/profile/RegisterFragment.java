/*
 * Registration screen: collects a user name, password, email and terms acceptance, checks each
 * field live as it is typed through InputValidator, and has the register button re-check
 * everything before sending a create-user request through UserWrapper. Views are found in
 * onCreateView, and listeners are attached in refresh, which onViewCreated calls, so the fields
 * exist before any listener is set. On a successful response the returned session goes to
 * ProfileController.logIn, EditProfileActivity starts and the host activity finishes. The
 * validator is bound to this fragment in onCreate and follows its onResume and onStop.
 */
package com.mibelor.app.profile;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.mibelor.app.App;
import com.mibelor.app.R;
import com.mibelor.app.basecomponents.BaseVolleyFragment;
import com.mibelor.app.common.interfaces.ErrorListenerId;
import com.mibelor.app.common.interfaces.ListenerId;
import com.mibelor.app.datatypes.UserSessionInfo;
import com.mibelor.app.edit.EditProfileActivity;
import com.mibelor.app.networkwrappers.GsonRequest;
import com.mibelor.app.networkwrappers.UserWrapper;
import com.mibelor.app.profile.controllers.InputValidator;
import com.mibelor.app.profile.controllers.ProfileController;
import com.mibelor.app.settings.SettingsActivity;

import java.util.ArrayList;

public class RegisterFragment extends BaseVolleyFragment {
	
	private EditText userName;
	private EditText password;
	private CheckBox showPassword;
	private AutoCompleteTextView email;
	private InputValidator validator;
	private UserWrapper userWrapper;
	private Button register;
	private CheckBox servicesCheck;
	private TextView showTerms;
	/**
	 * Shared singleton; the user id of its current session is sent with the registration request.
	 */
	private ProfileController profileController;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		Context mContext = getActivity();		
		validator = new InputValidator(mContext);
		validator.setUi(this);
		
		userWrapper = new UserWrapper(mContext);
		
		profileController = ProfileController.getInstance(mContext);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View v = inflater.inflate(R.layout.fragment_register, container, false);
		if (v != null) {
			userName = (EditText) v.findViewById(R.id.user_name);
			password = (EditText) v.findViewById(R.id.password);
			showPassword = (CheckBox) v.findViewById(R.id.show_password2);
			email = (AutoCompleteTextView) v.findViewById(R.id.email);
			register = (Button) v.findViewById(R.id.register);
			servicesCheck = (CheckBox) v.findViewById(R.id.servicesCheck);
			showTerms = (TextView) v.findViewById(R.id.showTerms);
		}
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		validator.onResume(this);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (view != null) {
			// Each call to refresh adds another TextWatcher to the same fields, since
			// addTextChangedListener keeps the ones added earlier.
			refresh();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		validator.onStop();
	}
	
	@Override
	public void refresh() {
		super.refresh();
		
		initializeTerms();
		initializeUserName();
		initializePassword();
		initializeEmail();
		initializeRegister(); 
		
		// Stops the swipe-refresh spinner straight away, because refresh only wires listeners and
		// loads nothing.
		mSwipeRefreshLayout.setRefreshing(false);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		// Every item except index 1 is disabled and hidden; with three items, items 0 and 2 go and
		// item 1 stays.
		for(int i = 0; i < menu.size(); i++) {
			if (i != 1 ) {
				menu.getItem(i).setEnabled(false);
				menu.getItem(i).setVisible(false);
			}
		}	
	}
	
	private void initializeRegister() {
	 register.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
		    close();
		    
		    EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("button", "click", "RegisterCreateUser", 1L)
                      .build());

		    	// Each field's message is shown on that field. The variable error is reused, so a
		    	// field whose text is null keeps the previous field's value.
		    	boolean correct = true;
		    
				String error = null;
				if (userName.getText() != null) {
				 error = validator.checkUserNameFromat(userName.getText().toString());
				}
				correct = error == null;
				userName.setError(error);
				
				if (password.getText() != null) {
				 error = validator.checkPasswordFormat(password.getText().toString());
				}
				// Parsed as correct & (error == null), because == binds tighter than &. The
				// non-short-circuit & means all three checks run and show their errors even after
				// one fails.
				correct = correct & error == null;
				password.setError(error);
				
				if (email.getText() != null) {
				 error = validator.checkEmailFromat(email.getText().toString());
				}
				correct = correct & error == null;
				email.setError(error);
				
				// The unchecked terms box is flagged but does not change correct; the send
				// condition below tests the box on its own.
				if (!servicesCheck.isChecked()) {
				 servicesCheck.setError("");	
				}
				
				if (correct && servicesCheck.isChecked()) {
					
					// The button is greyed and disabled while the request runs; the response and
					// error listeners enable it again.
					register.setBackgroundColor(getResources().getColor(R.color.FieldFont));			
					
					String first_name = null;
					String last_name = null;
					String password = null;
					String email = null;
					
					first_name = userName.getText().toString();
					password   = RegisterFragment.this.password.getText().toString();
					email 	   = RegisterFragment.this.email.getText().toString();
					
					register.setEnabled(false);
					
					String deviceId = "android";
					
					setWorking();
					// setWorking comes first so the base class can show progress. The call needs
					// ProfileController to hold a non-null session, whose user id is sent along
					// with the fixed device id.
					GsonRequest<UserSessionInfo> regRequest = userWrapper.Create(first_name, password, email, deviceId, profileController.getUserSessionInfo().getUserId(), new ListenerId<UserSessionInfo>() {

						@Override
						public void onResponse(
								final UserSessionInfo userSessionInfo, int connectionId) {
							onConnectionFinished(connectionId);
							// A null session only re-enables the button; its background keeps the
							// FieldFont colour set before the request.
							if (userSessionInfo != null) {
								
								profileController.logIn(userSessionInfo);				
								register.setEnabled(true);
								register.setBackgroundColor(getResources().getColor(R.color.ButtonColor));
								
								Intent intent = new Intent(getActivity(),
										EditProfileActivity.class);
								startActivity(intent);
								// Finishing the host activity takes the registration screen off
								// the back stack once EditProfileActivity is open.
								getActivity().finish();
								
							} else {
								register.setEnabled(true);
							}
						}
					}, new ErrorListenerId() {
						@Override
						public void onErrorResponse(VolleyError volleyError, int connectionId) {
							onConnectionFailed(connectionId, volleyError.getMessage());
							// getResources needs the fragment to be attached, so a late error
							// after the fragment is removed skips the button update.
							if (isAdded()) {
								register
								.setBackgroundColor(getResources().getColor(R.color.ButtonColor));
								register.setEnabled(true);	
							}
							}
					});
					// Queued with the tag "RegisterFragment", the class's simple name.
					App.getInstance().addToRequestQueue(regRequest, getClass().getSimpleName());
				}
				
			}
		});
	}
	
	private void initializeEmail() {
		
		email.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
				// The format check runs first, and the server availability check runs only when
				// the format passes; an empty field just clears the error.
				if (s != null && s.length() > 0) {
					String message = validator.checkEmailFromat(s.toString());
					email.setError(message);	
					if (message == null) {
						validator.checkEmailAvailability(email, RegisterFragment.this);
					}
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
		
		// Suggestions come from device accounts whose names match Patterns.EMAIL_ADDRESS; with no
		// matching accounts the adapter is set with an empty list.
		ArrayList<String> emails = new ArrayList<String>();
		if (getActivity() != null && AccountManager.get(getActivity()) != null && AccountManager.get(getActivity()).getAccounts() != null) {
		    Account[] accounts = AccountManager.get(getActivity()).getAccounts();		    

			for (Account account : accounts) {
				if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
					emails.add(account.name);
				}					    
			}
			
			email.setAdapter(new ArrayAdapter<String>(getActivity(), 
					android.R.layout.simple_dropdown_item_1line, emails));
		}
	}
	
	private void initializePassword() {
		
		password.addTextChangedListener(new TextWatcher() {			
				
				@Override
				public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
					if (s != null && s.length() > 0) {
						password.setError(validator.checkPasswordFormat(s.toString()));
					} else {
						password.setError(null);
					} 
				}
				
				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				}
				
				@Override
				public void afterTextChanged(Editable arg0) {			
				}
			});
		
		showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		        if(isChecked){
		        	// TYPE_CLASS_TEXT is combined with each variation because a variation alone
		        	// does not select a text input class.
		        	password.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
		        }else{
		        	password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		        }
		        
		    }
		});
	}
	
	private void initializeUserName() {
		
		userName.addTextChangedListener(new TextWatcher() {
				
				public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
					if (s != null && s.length() > 0) {
						// Before the new name is validated, an information text longer than one
						// character and the fragment-level error are both cleared.
						if (getInformation() != null && getInformation().length() > 1) {
							setInformation(null);
							close();
						}
						setError(null);
						close();
						String message = validator.checkUserNameFromat(s.toString());
						userName.setError(message);
						if (message == null) {
						  // Availability is asked of the server only for names that pass the local
						  // format check.
						  validator.checkUserNameAvailability(userName, RegisterFragment.this);
						}
					} else {
						userName.setError(null);
					}
					} 
				
				@Override
				public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {			
				}
			});
	}
	
	private void initializeTerms() {
		
		showTerms.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Tapping the terms link ticks the box itself, then opens SettingsActivity with
				// type "info" and fromRegister true.
				servicesCheck.setChecked(true);
				Intent intent = new Intent(getActivity(),
						SettingsActivity.class);
				intent.putExtra("type",
						"info");
				intent.putExtra("fromRegister", true);
				startActivity(intent);		
			}
		});
		
		servicesCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				// Ticking the box re-enables register; unticking leaves the button as it is.
				if (arg1) {
					register.setEnabled(true);
				}
			}
		});
	}
}
