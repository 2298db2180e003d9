/*
 * Shows the sign-in screen for a user who is not logged in. It offers username and password login,
 * Facebook login through the Facebook SDK session, and buttons that open Twitter registration,
 * account registration and password reset. Typed credentials are checked by InputValidator while
 * the user types and again on submit, then passed to ProfileController.logIn. For Facebook, a
 * session state change leads to a Graph "me" request, which leads to a social login request queued
 * through the base class. ProfileController reports back through onLogin or onLoginFailed; the
 * canRefresh flag links a login started here to the navigation that follows it.
 */
package com.mibelor.app.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.mibelor.app.App;
import com.mibelor.app.MainActivity;
import com.mibelor.app.R;
import com.mibelor.app.basecomponents.BaseVolleyFragment;
import com.mibelor.app.common.interfaces.ErrorListenerId;
import com.mibelor.app.common.interfaces.ListenerId;
import com.mibelor.app.datatypes.SavedUserData_;
import com.mibelor.app.datatypes.UserSessionInfo;
import com.mibelor.app.networkwrappers.GsonRequest;
import com.mibelor.app.networkwrappers.LoginServiceWrapper;
import com.mibelor.app.profile.activity.RegisterActivity;
import com.mibelor.app.profile.activity.ResetActivity;
import com.mibelor.app.profile.controllers.InputValidator;
import com.mibelor.app.profile.controllers.ProfileController;
import com.mibelor.app.social.TwitterRegisterActivity;
import com.mibelor.app.views.AlertView;

import java.util.Arrays;

/**
 * This fragment is shown when user is not logged in with a normal login
 * fragment
 */
public class LoginFragment extends BaseVolleyFragment implements
        ProfileController.LoginListener {

    public static final String TAG = "LoginFragment";
    public String mTag = TAG;
    private UiLifecycleHelper uiHelper;
    /**
     * Passed to UiLifecycleHelper in instanceObjects, so every Facebook session state change
     * reaches the private call method below.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState sessionState,
                Exception e) {
            LoginFragment.this.call(session, sessionState, e);
        }
    };
    /**
     * facebookRegister sends its request only while this is null, and onStop sets it back to null.
     */
    private AlertDialog alertDialog;
    private InputValidator validator;
    private ProfileController profileController;
    private AutoCompleteTextView userName;
    private EditText password;
    private AlertView alert;
    private SavedUserData_ savedData;
    /**
     * Set to true just before a login starts from this fragment, by password or Facebook. onLogin
     * clears it, so a returning user triggers one refresh per login.
     */
    private boolean canRefresh = false;

    public LoginFragment() {
    }

    public static LoginFragment newInstance() {
        LoginFragment fragment = new LoginFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // This must run before uiHelper.onCreate, because instanceObjects is what creates
        // uiHelper.
        instanceObjects();
        uiHelper.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Builds the helpers that depend on the current activity. It registers this fragment as both
     * login listener and UI on the instance returned by ProfileController.getInstance, so login
     * results come back to onLogin and onLoginFailed.
     */
    private void instanceObjects() {

        uiHelper = new UiLifecycleHelper(getActivity(), callback);

        validator = new InputValidator(getActivity());
        validator.setUi(this);
        profileController = ProfileController.getInstance(getActivity());
        profileController.setOnLoginListener(this);
        profileController.setUi(this);
        savedData = new SavedUserData_(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_login, container, false);
        // A retained instance keeps its fields, such as uiHelper and canRefresh, across
        // configuration changes instead of being recreated.
        setRetainInstance(true);
        instanceViews(v);
        return v;
    }

    private void instanceViews(View rootView) {
        LoginButton authButton = (LoginButton) rootView
                .findViewById(R.id.authButton);
        // The "email" permission is what lets call read an address from the Graph user.
        // setFragment routes the login result to this fragment's onActivityResult.
        authButton.setReadPermissions(Arrays.asList("public_profile", "email",
                "user_friends"));
        authButton.setFragment(this);

        Button twitter = (Button) rootView.findViewById(R.id.twitter_register);
        TextView resetText = (TextView) rootView.findViewById(R.id.reset_text);
        userName = (AutoCompleteTextView) rootView
                .findViewById(R.id.user_name);
        password = (EditText) rootView.findViewById(R.id.password);
        Button loginButton = (Button) rootView.findViewById(R.id.login_button);
        TextView registerText = (TextView) rootView.findViewById(R.id.register_text);
        alert = (AlertView) rootView.findViewById(R.id.alert);
        // One listener serves all four clickable views and chooses its action by view id.
        ButtonClickListener onButtonClick = new ButtonClickListener();
        loginButton.setOnClickListener(onButtonClick);
        twitter.setOnClickListener(onButtonClick);
        resetText.setOnClickListener(onButtonClick);
        registerText.setOnClickListener(onButtonClick);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This runs here rather than in onCreate because it needs userName and password, which
        // instanceViews assigns.
        initializeUserName();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (profileController == null) {
            profileController = ProfileController.getInstance(getActivity());
        }
        // This registers this fragment with the controller again on every resume. The refresh that
        // follows leaves the login screen at once if the user is already logged in.
        profileController.onResume(this);
        validator.onResume(this);
        uiHelper.onResume();
        this.refresh();
    }

    @Override
    public void onStop() {
        if (validator != null) {
            validator.onStop();
        }
        uiHelper.onStop();
        if (null != profileController) {
            profileController.onStop();
        }
        // Cancels requests registered with the application under this class's simple name, so
        // pending work does not continue after the screen stops.
        App.getInstance().cancelPendingRequests(this.getClass().getSimpleName());
        alertDialog = null;
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwarding here lets the Facebook SDK finish the login started by authButton; the
        // session change then reaches callback.
        uiHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        uiHelper.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // Unregistering stops the controller from calling onLogin on a destroyed fragment, since
        // the controller instance is obtained through getInstance.
        profileController.unsetOnLoginListener(this);
        uiHelper.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Every menu item except action_add is disabled and hidden; action_add is forced visible
        // and enabled.
        for (int i = 0; i < menu.size(); ++i) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() != R.id.action_add) {
                item.setEnabled(false);
                item.setVisible(false);
            } else {
                item.setEnabled(true);
                item.setVisible(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_refresh:
                this.refresh();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops the swipe spinner, then checks whether the controller reports a session. If it does,
     * and the host activity is alive, it selects drawer position 0 on MainActivity, which replaces
     * this screen. The cast assumes MainActivity hosts this fragment.
     */
    @Override
    public void refresh() {
        super.refresh();
        mSwipeRefreshLayout.setRefreshing(false);
        if (profileController.isLogged() && getActivity() != null
                && !getActivity().isFinishing()) {
            ((MainActivity) getActivity()).onNavigationDrawerItemSelected(0);
        }
    }

    private void initializeUserName() {

        userName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // An empty field clears the error instead of flagging it, so erasing the text
                // removes the message. Submitting still validates empty input in
                // checkUserAndPassErrors.
                if (s != null && s.length() > 0) {
                    userName.setError(validator.checkUserNameFromat(s
                            .toString()));
                } else {
                    userName.setError(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Sets the normal typeface explicitly and masks the typed characters with the password
        // transformation.
        password.setTypeface(Typeface.DEFAULT);
        password.setTransformationMethod(new PasswordTransformationMethod());

        password.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                if (s != null && s.length() > 0) {
                    password.setError(validator.checkPasswordFormat(s
                            .toString()));
                } else {
                    password.setError(null);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Saved usernames are kept as one whitespace-separated string. For example, "ana  bob"
        // splits into ["ana", "bob"], which become the dropdown suggestions. An empty string
        // leaves the current adapter unchanged.
        String users = savedData.users().get();
        if (!users.equals("")) {
            String usersArray[] = users.split("\\s+");
            final ArrayAdapter<String> adapter;
            if (usersArray.length > 0 && null != (getActivity())) {
                adapter = new ArrayAdapter<>(getActivity(),
                        android.R.layout.simple_dropdown_item_1line, usersArray);
                userName.setAdapter(adapter);
            }
        }
    }

    private void tryLogIn() {
        String username = "";
        if (userName.getText() != null) {
            username = userName.getText().toString();
        }
        // Typing "delete list" in any letter case, instead of a username, erases the saved
        // username string and skips login entirely.
        if (username.equalsIgnoreCase("delete list")) {
            savedData.edit().users().put("").apply();
            initializeUserName();
        } else {
            if (checkUserAndPassErrors(username)) {
                login(username);
            }
        }
    }

    /**
     * Validates both fields even when the first fails, so both errors appear at once. It returns
     * true only when both validators return null. For example, a valid name with a bad password
     * gives true, then true & false, so the result is false.
     */
    private boolean checkUserAndPassErrors(String username) {
        boolean correct = true;
        // The previous alert is closed first, so a message from an earlier failed attempt does not
        // stay on screen.
        alert.close();
        String error = validator.checkUserNameFromat(username);
        correct = error == null ? true : false;
        userName.setError(error);

        // A null Editable is validated as an empty string, so the validator's normal empty-input
        // error applies.
        error = validator.checkPasswordFormat(password.getText() != null ? password
                .getText().toString() : "");
        correct &= error == null;
        password.setError(error);

        return correct;
    }

    private void login(String username) {
        // Set before the call so that, when the controller answers through onLogin, a returning
        // user is refreshed into the main screen.
        canRefresh = true;
        profileController.logIn(0, username,
                password.getText() != null ? password.getText().toString() : "",
                "", this);
    }

    private void hideKeyboard() {
        Activity activity = getActivity();
        if (activity != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hiding the keyboard needs the focused view's window token; with no focus or token,
            // nothing happens.
            if (inputManager != null && activity.getCurrentFocus() != null
                    && activity.getCurrentFocus().getWindowToken() != null) {
                inputManager.hideSoftInputFromWindow(activity.getCurrentFocus()
                        .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Sends the social login request with the Facebook name, id, email and token, plus the user id
     * from the controller's current session info. A non-null response registers this fragment as
     * listener again and logs in with that response; the Facebook session token is cleared in that
     * success callback either way. On a network error, onLogin(null) clears the fields and
     * refreshes the placeline without navigating.
     */
    private void facebookRegister(String userName, String userId, String mail,
            String token, final Session session) {

        if (alertDialog == null && getActivity() != null) {
            final ProfileController profileController = ProfileController
                    .getInstance(getActivity());
            String username = userName;
            LoginServiceWrapper loginServiceWrapper = new LoginServiceWrapper(
                    getActivity());
            GsonRequest<UserSessionInfo> loginRequest = loginServiceWrapper.LoginFromSocial(
                    1, username, token, "",
                    mail, userId, "android", profileController
                    .getUserSessionInfo().getUserId(), new ListenerId<UserSessionInfo>() {
                        @Override
                        public void onResponse(UserSessionInfo response, int connectionId) {
                            if (response != null) {
                                canRefresh = true;
                                profileController.setOnLoginListener(LoginFragment.this);
                                profileController.logIn(response);
                            }
                            session.closeAndClearTokenInformation();
                            onConnectionFinished(connectionId);
                        }
                    }, new ErrorListenerId() {
                        @Override
                        public void onErrorResponse(VolleyError error, int connectionId) {
                            onConnectionFinished(connectionId);
                            onLogin(null);
                        }
                    }
            );
            addToQueue(loginRequest);
        }
    }

    private void call(final Session session, SessionState state,
            Exception exception) {
        // Only opened sessions go on; closing or failed states are ignored here.
        if (state.isOpened()) {
            EasyTracker easyTracker = EasyTracker
                    .getInstance(getActivity());
            easyTracker.send(MapBuilder
                    .createEvent("ButtonClick",
                            "LoginFragment",
                            "FacebookLoginClick", 1L).build());
            // The token is read now because the Graph callback runs later, and facebookRegister
            // may clear the session.
            final String accessToken = session.getAccessToken();
            Request.newMeRequest(session, new Request.GraphUserCallback() {
                @Override
                public void onCompleted(GraphUser user, Response response) {
                    if (user != null) {
                        String username = user.getUsername();
                        String id = user.getId();
                        // A user who denied the email permission has no "email" entry, so mail
                        // stays an empty string. A null user, meaning the "me" request failed,
                        // sends nothing.
                        Object mailFacebook = user.asMap().get("email");
                        String mail = "";
                        if (mailFacebook != null) {
                            mail = mailFacebook.toString();
                        }

                        facebookRegister(username, id, mail, accessToken,
                                session);
                    }
                }
            }).executeAsync();
        }
    }


    @Override
    public void onLogin(final UserSessionInfo userSessionInfo) {
        // Posting to the main looper keeps these view updates on the UI thread, whichever thread
        // the controller or Volley error path calls from.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                userName.setText("");
                password.setText("");
                hideKeyboard();
                if (userSessionInfo != null) {
                    // A new user is sent to a fresh MainActivity. A returning user is refreshed
                    // only if the login started from this fragment, as shown by canRefresh.
                    if (userSessionInfo.isNewUser()) {
                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        startActivity(intent);
                    } else {
                        if (canRefresh) {
                            canRefresh = false;
                            refresh();
                        }
                    }
                }
                // This runs after every callback, including the null one from a failed Facebook
                // request.
                App.refreshPlaceline();
            }
        });
    }

    @Override
    public void onLoginFailed(String error) {
        // Shows the controller's message through the base class's setError; the input fields are
        // left as typed.
        setError(error);
    }

    private class ButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.twitter_register:
                    EasyTracker easyTrackerTwitter = EasyTracker
                            .getInstance(getActivity());
                    easyTrackerTwitter.send(MapBuilder
                            .createEvent("ButtonClick",
                                    "LoginFragment",
                                    "TwitterLoginClick", 1L).build());
                    // Login callbacks stop while the Twitter flow runs. The success path in
                    // facebookRegister is the shown code that registers this fragment again.
                    profileController.unsetOnLoginListener(LoginFragment.this);
                    Intent intent = new Intent(getActivity(),
                            TwitterRegisterActivity.class);
                    // SINGLE_TOP reuses the Twitter activity if it is already on top rather than
                    // stacking a second copy.
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    break;
                case R.id.login_button:
                    EasyTracker easyTracker = EasyTracker
                            .getInstance(getActivity());
                    easyTracker.send(MapBuilder
                            .createEvent("button", "click", "Login", 1L)
                            .build()
                    );
                    tryLogIn();
                    break;
                case R.id.register_text:
                    EasyTracker easyTrackerRegister = EasyTracker
                            .getInstance(getActivity());
                    easyTrackerRegister.send(MapBuilder
                            .createEvent("button", "click", "Register", 1L)
                            .build()
                    );
                    startActivity(new Intent(getActivity(), RegisterActivity.class));
                    break;
                case R.id.reset_text:
                    EasyTracker easyTracker2 = EasyTracker
                            .getInstance(getActivity());
                    easyTracker2.send(MapBuilder
                            .createEvent("button", "click", "ResetPassword", 1L)
                            .build()
                    );
                    startActivity(new Intent(getActivity(), ResetActivity.class));
                    break;
                default:
                    break;
            }
        }

    }
}
