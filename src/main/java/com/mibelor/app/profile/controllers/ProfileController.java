/*
 * Singleton that keeps the app's session state: an anonymous account created on the server and,
 * after login, a real user account, both persisted in the SavedUserData_ and AnonymousData_
 * stores. Network calls are queued through the wrappers and BasicController; their callbacks write
 * the stored data and then notify the login, logout and anonymous-registration listener lists. GCM
 * registration runs in an AsyncTask, caches its id together with the app version in default
 * SharedPreferences, and sends the id to the backend for the anonymous account and, when logged
 * in, for the user account. Logout and account deletion copy the anonymous identity back into the
 * saved user data.
 */
package com.mibelor.app.profile.controllers;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.android.volley.VolleyError;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.mibelor.app.App;
import com.mibelor.app.R;
import com.mibelor.app.basecomponents.BasicController;
import com.mibelor.app.common.Log;
import com.mibelor.app.common.YipiUtils;
import com.mibelor.app.common.interfaces.ErrorListenerId;
import com.mibelor.app.common.interfaces.ListenerId;
import com.mibelor.app.datatypes.AnonymousData_;
import com.mibelor.app.datatypes.SavedData_;
import com.mibelor.app.datatypes.SavedUserData_;
import com.mibelor.app.datatypes.UserSessionInfo;
import com.mibelor.app.networkwrappers.GsonRequest;
import com.mibelor.app.networkwrappers.LoginServiceWrapper;
import com.mibelor.app.networkwrappers.UserWrapper;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProfileController extends BasicController {
    /**
     * Created by the first getInstance call and kept in a static field, so the context passed in
     * first is the one used from then on.
     */
    private static ProfileController profileController;
    public static final String PROPERTY_REG_ID = "regId";
    /**
     * Stored next to the registration id so that an app upgrade makes the cached id invalid.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    GoogleCloudMessaging gcm;
    String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Last GCM registration id; null until set, and it can be "" when read back from preferences
     * with no valid cached id.
     */
    private String regId;

    /**
     * Copy-on-write lists let listeners be added or removed while a callback is iterating over
     * them.
     */
    private CopyOnWriteArrayList<LogoutListener> logoutListeners;
    private CopyOnWriteArrayList<LoginListener> loginListeners;
    private CopyOnWriteArrayList<OnAnonymousRegisteredListener> onAnonymousRegisteredListeners;
    private SavedUserData_ savedUserData;
    private SavedData_ savedData;
    private AnonymousData_ anonymousData;

    private UserWrapper userWrapper;
    private LoginServiceWrapper loginServiceWrapper;

    /**
     * If no valid cached GCM id exists (none stored, or stored under another app version),
     * registration starts in the background right away.
     */
    private ProfileController(Context context) {
        super(context);
        mContext = context;
        userWrapper = new UserWrapper(context);
        logoutListeners = new CopyOnWriteArrayList<LogoutListener>();
        loginListeners = new CopyOnWriteArrayList<LoginListener>();
        onAnonymousRegisteredListeners = new CopyOnWriteArrayList<OnAnonymousRegisteredListener>();
        loginServiceWrapper = new LoginServiceWrapper(context);
        savedData = new SavedData_(mContext);
        savedUserData = new SavedUserData_(mContext);
        anonymousData = new AnonymousData_(mContext);

        if (getRegistrationId(mContext).isEmpty()) {
            registerInBackground();
        }
    }

    /**
     * Not synchronized; the instance lives as long as the process because it is held in a static
     * field.
     */
    public static ProfileController getInstance(Context context) {
        if (profileController == null) {
            profileController = new ProfileController(context);
        }
        return profileController;
    }

    public String getRegId() {
        return regId;
    }

    /**
     * Listeners hear onLogout before the new anonymous request is queued; the stored user data is
     * not cleared here and is only overwritten once registration succeeds.
     */
    public void restoreCredentials() {
        // Go back to anonymous status and register new anonymous user
        for (LogoutListener logoutListener : logoutListeners) {
            if (logoutListener != null) {
                logoutListener.onLogout();
            }
        }
        registerAsAnonymous();
    }

    /**
     * True only when migration is done and there is neither a logged-in user nor a stored
     * anonymous identity, so nothing can serve as the current session.
     */
    public boolean isDataUnloaded() {
        return isMigrated() && !isLogged() && !hasAnonymousToken();
    }

    /**
     * Retries left for anonymous registration. It is shared across calls and reset to 3 on success
     * or after the final failure, so one registration makes up to 4 attempts.
     */
    private int counter = 3;

    public void registerAsAnonymous() {
        registerAsAnonymous(null);
    }

    /**
     * A listener passed here stays in the list after the call, so it also hears the results of
     * every later registration; the contains check keeps the retry calls from adding it twice.
     */
    public void registerAsAnonymous(final OnAnonymousRegisteredListener listener) {
        if (listener != null) {
            if (!onAnonymousRegisteredListeners.contains(listener)) {
                onAnonymousRegisteredListeners.add(listener);
            }
        }
        GsonRequest<UserSessionInfo> regRequest = userWrapper.CreateAnonymous(
                "android",
                new ListenerId<UserSessionInfo>() {
                    @Override
                    public void onResponse(UserSessionInfo userSessionInfo, int callId) {
                        // A null or empty session is retried like a network error. Example: with
                        // counter at 3, each empty reply lowers it to 2, 1 and 0 and sends again;
                        // the fourth empty reply finds 0, so listeners get cant_connect and
                        // counter goes back to 3.
                        if (userSessionInfo == null || userSessionInfo.isEmpty()) {
                            if (counter > 0) {
                                counter--;
                                registerAsAnonymous(listener);
                            } else {
                                for (OnAnonymousRegisteredListener anonymousRegisteredListener : onAnonymousRegisteredListeners) {
                                    if (anonymousRegisteredListener != null) {
                                        anonymousRegisteredListener.onRegisterFailed(mContext.getString(R.string.cant_connect));
                                    }
                                }
                                counter = 3;
                            }
                        } else {
                            counter = 3;
                            Log.i(ProfileController.class.getSimpleName(), "Register successfully as Anonymous");
                            // Written with anonymous=true, so both the anonymous slot and the
                            // saved user slot hold the new identity.
                            storeUserData(userSessionInfo, true, "");
                            // Reads any cached id, then registers again so that the backend links
                            // a device token to the new anonymous account.
                            regId = getRegistrationId(mContext);
                            registerInBackground();

                            for (OnAnonymousRegisteredListener anonymousRegisteredListener : onAnonymousRegisteredListeners) {
                                if (anonymousRegisteredListener != null) {
                                    anonymousRegisteredListener.onRegistered(userSessionInfo);
                                }
                            }
                        }
                        // Called for every attempt, including the ones that started a retry.
                        onConnectionFinished(callId);
                    }
                },
                new ErrorListenerId() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError, int callId) {
                        if (counter > 0) {
                            counter--;
                            registerAsAnonymous(listener);
                        } else {
                            counter = 3;
                            for (OnAnonymousRegisteredListener anonymousRegisteredListener : onAnonymousRegisteredListeners) {
                                anonymousRegisteredListener.onRegisterFailed(volleyError.getMessage());
                            }
                        }
                        // Reported for every failed attempt, retried ones included.
                        onConnectionFailed(callId, volleyError.getMessage());
                    }
                }
        );
        addToQueue(regRequest);
    }

    public void updateCredentials(final String userName) {
        // Changes only the stored user name; the id and token stay as they are.
        savedUserData.userName().put(userName);
    }

    /**
     * When neither store has a user id, anonymous registration is started but not awaited: the
     * method returns at once with whatever is stored, which may be empty. Saved user data is
     * returned when isLogged is true, otherwise the anonymous data.
     */
    public UserSessionInfo getUserSessionInfo() {
        if ((savedUserData.userId() == null || savedUserData.userId().toString().isEmpty()) &&
                (anonymousData.userId() == null || anonymousData.userId().toString().isEmpty())) {
            registerAsAnonymous(new OnAnonymousRegisteredListener() {
                @Override
                public void onRegistered(UserSessionInfo userSessionInfo) {
                    storeUserData(userSessionInfo, true, "");
                }

                @Override
                public void onRegisterFailed(String msg) {
                }
            });
        }
        return isLogged() ?
                new UserSessionInfo(savedUserData.userName().get(), savedUserData.userId().get(), savedUserData.token().get(), false) :
                new UserSessionInfo(anonymousData.userName().get(), anonymousData.userId().get(), anonymousData.token().get(), false);
    }

    public UserSessionInfo getAnonymousUserSessionInfo() {
        return new UserSessionInfo(anonymousData.userName().get(), anonymousData.userId().get(), anonymousData.token().get(), false);
    }

    /**
     * True only when the stored anonymous user name is exactly "Anonymous"; no token is read.
     */
    public boolean hasAnonymousToken() {
        String name = anonymousData.userName().get();
        return !name.isEmpty() && "Anonymous".equals(name);
    }

    /**
     * Needs a non-empty saved name other than "Anonymous" and a non-empty token, so a saved
     * identity named "Anonymous" does not count as logged in.
     */
    public boolean isLogged() {
        String name = savedUserData.userName().get();
        String token = savedUserData.token().get();
        return !name.isEmpty() && !"Anonymous".equals(name) && !token.isEmpty();
    }

    /**
     * Counts as migrated when the "migrated" flag is set in default preferences or the older
     * savedData store has no user name; with no context it returns true.
     */
    public boolean isMigrated() {
        boolean result = true;
        if (mContext != null) {
            result = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("migrated", false) ||
                    !savedData.userName().exists();
        }
        return result;
    }

    public void logIn(int socialType, String credential, String profileId, String sexString) {
        logIn(socialType, credential, profileId, sexString, null);
    }

    /**
     * The current saved user id is sent with the social credential, so the server receives the
     * identity the device held before login.
     */
    public void logIn(int socialType, String credential, String profileId, String sexString, final LoginListener listener) {
        if (listener != null) {
            if (!loginListeners.contains(listener)) {
                loginListeners.add(listener);
            }
        }
        GsonRequest<UserSessionInfo> loginRequest = loginServiceWrapper.Login(credential, profileId, sexString,
                socialType, "android", savedUserData.userId().get(), new ListenerId<UserSessionInfo>() {
            @Override
            public void onResponse(UserSessionInfo value, int callId) {
                // With a null response nothing happens: no listener is called and
                // onConnectionFinished is not reached.
                if (value != null) {
                    String users = savedUserData.users().get();
                    // Moves the user's name to the front of the space-separated users list,
                    // ignoring case. Example: users "bob alice " and name "Alice": the pattern
                    // removes "alice ", leaving "bob ", and formatting gives "Alice bob ".
                    // Starting from "", the result is "Alice ".
                    String regex = String.format("%s\\s+", Pattern.quote(String.valueOf(value.getUserName())));
                    Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
                    Matcher matcher = pattern.matcher(users);
                    if (matcher.find()) {
                        users = matcher.replaceAll("");
                    }
                    users = String.format("%s %s", value.getUserName(), users);
                    storeUserData(value, false, users);
                    // Sends an id already held for the new account; with none yet,
                    // registerInBackground obtains one and sends it in its post-execute step.
                    if (regId != null) {
                        sendRegistrationIdToBackend(regId);
                    } else {
                        registerInBackground();
                    }

                    for (LoginListener loginListener : loginListeners) {
                        // Each listener gets getUserSessionInfo(), rebuilt from the saved data
                        // just written.
                        loginListener.onLogin(getUserSessionInfo());
                    }
                    onConnectionFinished(callId);
                }
            }
        }, new ErrorListenerId() {
            @Override
            public void onErrorResponse(VolleyError volleyError, int callId) {
                // On failure the stored session is left unchanged.
                onConnectionFailed(callId, volleyError.getMessage());
                for (LoginListener loginListener : loginListeners) {
                    loginListener.onLoginFailed(volleyError.getMessage());
                }
            }
        });
        addToQueue(loginRequest);
    }

    /**
     * Applies the same storage steps as the network login's success path to a session obtained
     * elsewhere. A null session makes listeners hear "Token invalido", and the return value tells
     * whether a session was given.
     */
    public boolean logIn(UserSessionInfo value) {
        if (value != null) {
            String users = savedUserData.users().get();
            String regex = String.format("%s\\s+", Pattern.quote(String.valueOf(value.getUserName())));
            Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(users);
            if (matcher.find()) {
                users = matcher.replaceAll("");
            }
            users = String.format("%s %s", value.getUserName(), users);
            storeUserData(value, false, users);
            if (regId != null) {
                sendRegistrationIdToBackend(regId);
            } else {
                registerInBackground();
            }

            for (LoginListener loginListener : loginListeners) {
                loginListener.onLogin(getUserSessionInfo());
            }
        } else {
            for (LoginListener loginListener : loginListeners) {
                loginListener.onLoginFailed("Token invalido");
            }
        }
        return value != null;
    }

    /**
     * Local counterpart of logout: no request is sent and the content provider rows are kept. The
     * main user data and saved user data are cleared, then the anonymous id, name and token are
     * copied back so the anonymous session becomes current.
     */
    public void accountDeleted() {
        UserController.getMainUserInstance(mContext).clear();
        savedUserData.clear();
        savedUserData.edit()
                .userId().put(anonymousData.userId().get())
                .userName().put(anonymousData.userName().get())
                .token().put(anonymousData.token().get())
                .apply();

        for (LogoutListener logoutListener : logoutListeners) {
            logoutListener.onLogout();
        }
    }

    public void logOut() {
        logOut(null);
    }

    /**
     * Logs out on the server with the saved id and token; local state is reset only after the
     * server answers.
     */
    public void logOut(final LogoutListener logoutListener) {
        if (logoutListener != null) {
            if (!logoutListeners.contains(logoutListener)) {
                logoutListeners.add(logoutListener);
            }
        }
        GsonRequest<UserSessionInfo> logoutRequest = loginServiceWrapper
                .Logout(
                        savedUserData.userId().get(),
                        savedUserData.token().get(),
                new ListenerId<UserSessionInfo>() {
                    @Override
                    public void onResponse(UserSessionInfo userSessionInfo, int callId) {
                        UserController.getMainUserInstance(mContext).clear();
                        savedUserData.clear();
                        // Puts the anonymous identity back into the saved slot, so
                        // getUserSessionInfo returns it from now on.
                        savedUserData.edit()
                                .userId().put(anonymousData.userId().get())
                                .userName().put(anonymousData.userName().get())
                                        .token().put(anonymousData.token().get())
                                        .apply();
                        // Deletes every row (null selection) under each of these provider paths.
                        ContentResolver contentResolver = mContext.getContentResolver();
                        contentResolver.delete(Uri.parse("content://com.mibelor.app.provider/notifs"), null, null);
                        contentResolver.delete(Uri.parse("content://com.mibelor.app.provider/yipis/profile"), null, null);
                        contentResolver.delete(Uri.parse("content://com.mibelor.app.provider/yipis/fav/"), null, null);
                        contentResolver.delete(Uri.parse("content://com.mibelor.app.provider/nearyipi/"), null, null);
                        contentResolver.delete(Uri.parse("content://com.mibelor.app.provider/yipis/superyipis/"), null, null);

                        for (LogoutListener listener : logoutListeners) {
                            listener.onLogout();
                        }
                        onConnectionFinished(callId);
                    }
                },
                new ErrorListenerId() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError, int callId) {
                        // On failure the user stays logged in locally and listeners get the Volley
                        // message.
                        for (LogoutListener listener : logoutListeners) {
                            listener.onLogoutFailed(volleyError.getMessage());
                        }
                        onConnectionFailed(callId, volleyError.getMessage());
                    }
                }
        );
        addToQueue(logoutRequest);
    }

    /**
     * With anonymous=true the identity goes into both stores, so it also becomes the current
     * session; otherwise only saved user data changes, and the users list is written as well. The
     * null checks create the stores again if they are missing.
     */
    private void storeUserData(UserSessionInfo userSessionInfo, boolean anonymous, String users) {
        if (anonymousData == null) {
            anonymousData = new AnonymousData_(mContext);
        }
        if (savedUserData == null) {
            savedUserData = new SavedUserData_(mContext);
        }
        if (anonymous) {
            anonymousData.edit()
                    .userId().put(userSessionInfo.getUserId())
                    .userName().put(userSessionInfo.getUserName())
                    .token().put(userSessionInfo.getToken()).apply();
            savedUserData.edit()
                    .userId().put(userSessionInfo.getUserId())
                    .userName().put(userSessionInfo.getUserName())
                    .token().put(userSessionInfo.getToken()).apply();
        } else {
            savedUserData.edit()
                    .userId().put(userSessionInfo.getUserId())
                    .userName().put(userSessionInfo.getUserName())
                    .token().put(userSessionInfo.getToken()).apply();
            savedUserData.edit().users().put(users).apply();
        }
    }

    /**
     * Returns "" when no id is stored or when it was saved under another app version, which makes
     * the caller register again. Because the version defaults to Integer.MIN_VALUE, a missing
     * version never equals the current one.
     */
    private String getRegistrationId(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(getClass().getSimpleName(), "Registration not found.");
            return "";
        }
        // If the app version changed, the stored registration ID is discarded
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = YipiUtils.getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(getClass().getSimpleName(), "App version changed.");
            return "";
        }else {
            prefs.edit().putString(PROPERTY_REG_ID, registrationId).commit();
        }
        return registrationId;
    }

    /**
     * If register throws IOException, regId keeps its earlier value, possibly null, and that value
     * is still returned and passed on.
     */
    private void registerInBackground() {
        // Register with GCM off the main thread
        new AsyncTask<Void, Integer, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(mContext);
                    }
                    regId = gcm.register(SENDER_ID);
                    String msg = "Device registered, registration ID=" + regId;
                    Log.i("REQUEST",msg);
                    // Store the registration ID locally
                    storeRegistrationId(mContext,regId);
                } catch (IOException ex) {
                    String msg = "Error :" + ex.getMessage();
                    Log.i("REQUEST",msg);
                }
                return regId;
            }

            @Override
            protected void onPostExecute(String msg) {
                super.onPostExecute(msg);

                if (msg != null) {
                    Log.i("REQUEST",msg);
                }
                // Runs on the main thread after the background work and sends whatever id came
                // out, null included.
                sendRegistrationIdToBackend(msg);
            }
        }.execute();
    }

    /**
     * Sends the device token for the anonymous account every time, and a second time for the
     * logged-in account when isLogged is true; both requests share callbacks that only log.
     */
    private void sendRegistrationIdToBackend(String deviceToken) {
        // Sent to the device server
        final ListenerId<Object> listener = new ListenerId<Object>() {
            @Override
            public void onResponse(Object value, int callId) {
                Log.i("CloudMessageRegister", "Register succesfully");
            }
        };
        final ErrorListenerId errorListener = new ErrorListenerId() {
            @Override
            public void onErrorResponse(VolleyError error, int callId) {
                Log.i("CloudMessageRegister", "Register error" + error.getMessage());
            }
        };
        // Sending device data to the server
        Log.i("CloudMessageRegister", "Sending data to background");
        LoginServiceWrapper loginWrapper = new LoginServiceWrapper(mContext);
        // When neither store has a user id, this call can itself start anonymous registration.
        UserSessionInfo userSessionInfo = getUserSessionInfo();
        UserSessionInfo anonymousInfo = getAnonymousUserSessionInfo();
        GsonRequest<Object> anonymousDevice = loginWrapper.SetDeviceInfo(anonymousInfo.getUserId(), anonymousInfo.getToken(), deviceToken, listener, errorListener);
        App.getInstance().addToRequestQueue(anonymousDevice, getClass().getSimpleName());

        if (isLogged()) {
            GsonRequest<Object> device = loginWrapper.SetDeviceInfo(userSessionInfo.getUserId(), userSessionInfo.getToken(), deviceToken, listener, errorListener);
            device.setTag(this);
            App.getInstance().addToRequestQueue(device, getClass().getSimpleName());
        }
    }

    /**
     * Saves the id together with the current app version so that getRegistrationId can spot an
     * upgrade; commit writes synchronously, and here it runs inside doInBackground.
     */
    private void storeRegistrationId(Context context, String regId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        prefs.edit()
                .putString(PROPERTY_REG_ID, regId)
                .putInt(PROPERTY_APP_VERSION, YipiUtils.getAppVersion(mContext))
                .commit();
    }

    /**
     * Unlike the other add paths it does no duplicate check, so a listener added twice is notified
     * twice.
     */
    public boolean addAnonymousRegisteredListener(OnAnonymousRegisteredListener listener) {
        return onAnonymousRegisteredListeners.add(listener);
    }

    /**
     * Removes only the first matching entry.
     */
    public boolean removeAnonymousRegisteredListener(OnAnonymousRegisteredListener listener) {
        return onAnonymousRegisteredListeners.remove(listener);
    }

    /**
     * Ignores null and listeners already in the list.
     */
    public void setOnLogoutListener(LogoutListener listener) {
        if (listener != null && !logoutListeners.contains(listener)) {
            logoutListeners.add(listener);
        }
    }

    public void setOnLoginListener(LoginListener listener) {
        if (listener != null && !loginListeners.contains(listener)) {
            loginListeners.add(listener);
        }
    }

    public void unsetOnLogoutListener(LogoutListener listener) {
        if (listener != null && logoutListeners.contains(listener)) {
            logoutListeners.remove(listener);
        }
    }

    public void unsetOnLoginListener(LoginListener listener) {
        if (listener != null && loginListeners.contains(listener)) {
            loginListeners.remove(listener);
        }
    }

    /**
     * onLogin gets the session rebuilt from stored data; onLoginFailed gets the Volley error
     * message or "Token invalido".
     */
    public interface LoginListener {
        void onLogin(UserSessionInfo userSessionInfo);
        void onLoginFailed(String msg);
    }

    /**
     * onLogout fires after a successful server logout, after accountDeleted, and at the start of
     * restoreCredentials.
     */
    public interface LogoutListener {
        void onLogout();
        void onLogoutFailed(String msg);
    }

    /**
     * onRegisterFailed fires only once every retry has been used up, not on each failed attempt.
     */
    public interface OnAnonymousRegisteredListener {
        void onRegistered(UserSessionInfo userSessionInfo);
        void onRegisterFailed(String msg);
    }

    public interface OnMigrationCompletedListener {
        void onMigrationCompleted();
        void onMigrationFailed(String msg);
    }
}
