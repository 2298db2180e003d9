/*
 * Lists the user's linked Facebook (type 1) and Twitter (type 2) accounts and lets the user link
 * or unlink them through the server's login service. The list starts with one placeholder per
 * type. refresh fetches the real logins, and the adapter swaps them in for placeholders of the
 * same type. Tapping a placeholder starts Twitter registration or the Facebook login button; both
 * routes end in addLogin, whose success triggers another refresh. Tapping a linked account asks
 * for confirmation, then calls removeLogin. uiHelper must be fed every lifecycle call and activity
 * result so the Facebook session sees them.
 */
package com.mibelor.app.social;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.mibelor.app.R;
import com.mibelor.app.basecomponents.BaseVolleyFragment;
import com.mibelor.app.common.Log;
import com.mibelor.app.common.interfaces.ListenerId;
import com.mibelor.app.datatypes.UserLogin;
import com.mibelor.app.datatypes.UserSessionInfo;
import com.mibelor.app.networkwrappers.GsonRequest;
import com.mibelor.app.networkwrappers.LoginServiceWrapper;
import com.mibelor.app.profile.controllers.ProfileController;
import com.mibelor.app.social.adapters.LoginsAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import twitter4j.auth.AccessToken;

public class VinculatedAccountsFragment extends BaseVolleyFragment implements AdapterView.OnItemClickListener {
	/**
     * A tag for this class for logging purposes.
     */
    public static String TAG = "VinculatedAccountsFragment";
    
    private LoginsAdapter loginsAdapter;
    private ProfileController profileController;
    private UiLifecycleHelper uiHelper;

    /**
     * Receives Facebook session state changes relayed by uiHelper; only opened states lead
     * anywhere, in onSessionStateChange.
     */
    private final Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state);
        }
    };
    /**
     * Two entries built from a type alone (1 and 2), shown until real logins arrive; ArrayAdapter
     * uses this list as its backing store, so the adapter's adds and removes change it too.
     */
    private final List<UserLogin> fakeLogins = new ArrayList<UserLogin>(2);
 	private LoginServiceWrapper loginServiceWrapper = null;
	private ListView accounts_list = null;
	private LoginButton loginButton;
    /**
     * Holds the last non-empty list returned by the server.
     */
    private List<UserLogin> userLogins = new LinkedList<UserLogin>(); //Lista de usuarios

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance, with its adapter and uiHelper, across configuration changes, so
		// onCreate runs once for it while the views are rebuilt.
		setRetainInstance(true);
		setHasOptionsMenu(true);

		this.loginServiceWrapper = new LoginServiceWrapper(getActivity());
		profileController = ProfileController.getInstance(getActivity());

		fakeLogins.clear();
		fakeLogins.add(new UserLogin(1));
		fakeLogins.add(new UserLogin(2));
		loginsAdapter = new LoginsAdapter(getActivity(), R.layout.view_account, R.id.account_type_text, fakeLogins);

        uiHelper = new UiLifecycleHelper(getActivity(), callback);
        uiHelper.onCreate(savedInstanceState);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
        View rootView = inflater.inflate(R.layout.fragment_vinculated_accounts, container, false);
        if (rootView != null) {
        	accounts_list = (ListView) rootView.findViewById(R.id.accounts_list);
        	loginButton = (LoginButton) rootView.findViewById(R.id.loginButton);
        	// The button opens a Facebook session with these read permissions; setFragment routes
        	// its login result to this fragment's onActivityResult, which passes it on to
        	// uiHelper.
        	loginButton.setReadPermissions(Arrays.asList("basic_info", "email", "read_friendlists"));
        	loginButton.setFragment(this);
        }
        
        if (getActivity() != null && getActivity().getActionBar() != null) {
        	getActivity().getActionBar().setTitle(R.string.vinculated_accounts);
        }

		return rootView;
    }
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

       	if (view != null && getActivity() != null) {
			TextView header = new TextView(getActivity());
			header.setTextAppearance(getActivity(), android.R.attr.textAppearanceListItem);
			String title = getString(R.string.vinculated_accounts).toUpperCase();
			header.setText(title);
			header.setTypeface(header.getTypeface(), Typeface.BOLD);
			header.setPadding(12, 12, 12, 12);
			// The header takes list position 0, so onItemClick subtracts one to index the adapter;
			// the count check stops a second header being added to the same list.
			if (accounts_list.getHeaderViewsCount() < 1) {
				accounts_list.addHeaderView(header);
			}
			accounts_list.setOnItemClickListener(this);
			accounts_list.setAdapter(loginsAdapter);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// && binds tighter than ||: fetch when there are at least two entries and either of the
		// first two is a placeholder, or when the list is empty. For example two linked accounts
		// skip the request, while [placeholder, linked] triggers it.
		if (loginsAdapter.getCount() > 1 && (loginsAdapter.getItem(1).isFalseLogin() || loginsAdapter.getItem(0).isFalseLogin())
				|| loginsAdapter.getCount() <= 0) {
			refresh();
		}
        uiHelper.onResume();
	}

	@Override
	public void onResume() {
		super.onResume();

		Log.i(getClass().getSimpleName(), "onResume");
        uiHelper.onResume();

		// A Twitter link comes back through default shared preferences: hasResult flags a pending
		// result, with token, token_secret and twitter_name stored beside it, each read as empty
		// when missing.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		boolean hasResult = prefs.getBoolean("hasResult", false);
		if (hasResult) {
			Log.i(getClass().getSimpleName(), "hasResult");
			String token = prefs.getString("token", "");
			String token_secret = prefs.getString("token_secret", "");
			String userName = prefs.getString("twitter_name", "");

			AccessToken accessToken = new AccessToken(token, token_secret);
	
			if (accessToken != null) {
				// The Twitter user id sent to the server is taken from the AccessToken, not from a
				// stored preference.
				addLogin(2, Long.toString(accessToken.getUserId()), accessToken.getToken(), accessToken.getTokenSecret(), userName);
			}
			// Clearing the flag makes each stored result produce one addLogin; the credentials
			// themselves stay until the Twitter account is unlinked in removeLogin.
			prefs.edit().remove("hasResult").commit();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}
    
    @Override
    public void onStop() {
        super.onStop();
        uiHelper.onStop();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            // The action bar's up button behaves like the back button.
            case android.R.id.home:
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                    result = true;
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            default:
            	result = super.onOptionsItemSelected(item);
        }

        return result;
    }
	
	@Override
	public void refresh() {
		// The controller is fetched again if missing; the user id and token from its session info
		// authenticate the request.
		this.profileController = this.profileController != null ? this.profileController : ProfileController.getInstance(getActivity());
		final UserSessionInfo userSessionInfo = this.profileController.getUserSessionInfo();
		final GsonRequest<List<UserLogin>> loginsRequest = this.loginServiceWrapper.GetLogins(userSessionInfo.getUserId(), userSessionInfo.getToken(),
				new ListenerId<List<UserLogin>>() {
					@Override
					public void onResponse(List<UserLogin> response, final int connectionId) {
						// An empty list leaves the adapter untouched, so the placeholders stay. A
						// non-empty one goes through the adapter's addAll, which drops duplicates
						// and replaces placeholders of matching types. onConnectionFinished runs
						// either way.
						if (!response.isEmpty()) {
							userLogins = response;
							fillAccountsAdapter(userLogins);
						}
						onConnectionFinished(connectionId);
					}
				}, basicErrorListenerId);

		addToQueue(loginsRequest);
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding is needed for the Facebook login and the publish permission request (code
        // 100) to complete.
        uiHelper.onActivityResult(requestCode, resultCode, data);
    }
	
	/**
	 * Registers a social account with the server: type 1 or 2, the provider's user id, its token,
	 * extra data (the token secret for Twitter, empty for Facebook) and a display name. On success
	 * the list is fetched again rather than edited locally.
	 */
	private void addLogin(int type, String socialId, String token, String data, String name) {
		final UserSessionInfo userSessionInfo = profileController.getUserSessionInfo();

		final GsonRequest<Object> addRequest = loginServiceWrapper.AddLogin(type, userSessionInfo.getUserId(),
																		   socialId, userSessionInfo.getToken(),
																		   token, data, name,
																		   new ListenerId<Object>() {
					@Override
					public void onResponse(final Object response, final int connectionId) {
						refresh();
						onConnectionFinished(connectionId);
					}
				}, basicErrorListenerId);

		addToQueue(addRequest);
    }
	
	private void fillAccountsAdapter(List<UserLogin> logins) {
		loginsAdapter.addAll(logins);
	}
	
	private void removeLogin(final UserLogin userLogin) {
		
		this.profileController = this.profileController != null ? this.profileController : ProfileController.getInstance(getActivity());
		final UserSessionInfo userSessionInfo = this.profileController.getUserSessionInfo();
		
		final GsonRequest<Object> removeRequest = this.loginServiceWrapper.RemoveLogin(userSessionInfo.getUserId(), userSessionInfo.getToken(), userLogin.getLoginId(),
					new ListenerId<Object>() {
						@Override
						public void onResponse(final Object response, final int connectionId) {
							// Unlinking Twitter also drops its stored credentials, so the
							// preferences no longer hold the unlinked account's token.
							if (userLogin.getType() == 2) {
								SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
								prefs.edit().remove("token").remove("token_secret").remove("twitter_name").commit();
							}
							// The adapter's remove puts a placeholder of the same type back, so
							// that type can be linked again.
							loginsAdapter.remove(userLogin);
							onConnectionFinished(connectionId);	
						}
					}, basicErrorListenerId);
		
		addToQueue(removeRequest);
	}
	
	private void onSessionStateChange(final Session session, SessionState state) {
        if (state.isOpened()) {
            // The token is read before publish_actions is requested, and it is this token that
            // goes to the server.
            final String accessToken = session.getAccessToken();
            
            Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this, Arrays.asList("publish_actions"))
            .setRequestCode(100);
          session.requestNewPublishPermissions(newPermissionsRequest);
            

            // make request to the /me API
            Request.newMeRequest(session, new Request.GraphUserCallback() {
                 @Override
                public void onCompleted(GraphUser user, Response response) {
                    if (user != null) {
                            addLogin(1, user.getId(), accessToken, "", user.getUsername());
                            
                            // Once the link request is queued, the local session is closed and its
                            // cached token cleared, so no Facebook session is kept on the device
                            // after linking.
                            session.closeAndClearTokenInformation();
                    }
                    }
                 }).executeAsync();
         }
    }
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// Position 0 is the header; adapter item n sits at list position n+1.
		if (position > 0) {
			final UserLogin userLogin = loginsAdapter.getItem(position - 1);

			// A placeholder starts linking for its type; a real login leads to the unlink
			// confirmation.
			if (userLogin.isFalseLogin()) {
				if (userLogin.Type == 2) {
					EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
					easyTracker.send(MapBuilder
						      .createEvent("ButtonClick",     // Event category (required)
						                   "VinculatedAccounts",  // Event action (required)
						                   "VinculateTwitterClick",   // Event label
						                   1L)            // Event value
						      .build()
						  );

					Intent intent = new Intent(getActivity(), TwitterRegisterActivity.class);
					intent.putExtra("forResult", true);
					// REORDER_TO_FRONT brings an existing registration activity forward instead of
					// stacking a new one; its result is picked up in onResume when this fragment
					// is shown again.
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				} else if (userLogin.Type == 1) {
					EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
					easyTracker.send(MapBuilder
						      .createEvent("ButtonClick",     // Event category (required)
						                   "VinculatedAccounts",  // Event action (required)
						                   "VinculateFacebookClick",   // Event label
						                   1L)            // Event value
						      .build()
						  );

					// Clicking the login button from code starts the Facebook login, whose outcome
					// arrives in onSessionStateChange.
					loginButton.performClick();
				}
			} else {
				// The dialog is only built while the activity is alive, so it is never shown on a
				// finishing activity.
				if (getActivity() != null && !getActivity().isFinishing()) {
					EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
					easyTracker.send(MapBuilder
						      .createEvent("ButtonClick",     // Event category (required)
						                   "VinculatedAccounts",  // Event action (required)
						                   "UnVinculateAccountClick",   // Event label
						                   1L)            // Event value
						      .build()
						  );

					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			
			        builder.setMessage("Vas a desvincular esta cuenta de MIBELOR. Ya no podrás iniciar sesión con ella ni compartir yipis. ¿Estás seguro?");

			        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialogInterface, int which) {
			                // Only the positive button unlinks; the negative one just dismisses
			                // the dialog.
			                removeLogin(userLogin);
			            }
			        });

			        builder.setNegativeButton(android.R.string.no, null);

			        AlertDialog dialog = builder.create();

			        dialog.show();
		        }
			}
		}
	}
}
