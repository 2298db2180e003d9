/*
 * Shows the settings screen built from R.xml.preferences and routes taps on its logout,
 * edit-profile, delete-account, linked-accounts and notification entries through one click
 * listener that dispatches on the preference key. onResume registers the fragment for
 * shared-preference changes and as the ProfileController's logout listener, and enables the
 * account category with the user's name only while logged in; onPause unregisters the preference
 * listener. A logout answer is posted through a static main-thread handler to a static runnable
 * that reads the static activity, preference manager and callbacks. Those fields are refreshed in
 * onAttach, onCreate and onResume, so they hold the instance that ran one of these most recently.
 * Account deletion goes through a cached confirmation dialog that queues a network request.
 */
package com.mibelor.app.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.mibelor.app.App;
import com.mibelor.app.R;
import com.mibelor.app.common.interfaces.ErrorListenerId;
import com.mibelor.app.common.interfaces.ListenerId;
import com.mibelor.app.datatypes.UserSessionInfo;
import com.mibelor.app.edit.EditProfileActivity;
import com.mibelor.app.networkwrappers.GsonRequest;
import com.mibelor.app.networkwrappers.UserWrapper;
import com.mibelor.app.profile.controllers.ProfileController;
import com.mibelor.app.social.VinculatedAccountsFragment;

public class ConfigFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, ProfileController.LogoutListener {

    public static final String KEY_UNIT = "units";
    public static final String KEY_NOTIFS = "notifs";
    /**
     * Keys of entries in R.xml.preferences that onCreate looks up and wires to ProfileListener;
     * onPreferenceClick matches the same strings to choose a branch.
     */
    private static final String LOGOUT = "logout";
    private static final String EDIT_PROFILE = "edit_profile";
    private static final String DELETE_ACC = "deleteuser";
    private static final String VINCULATED = "vinculated";
    private static final String NOTIF_SETTINGS = "notif_settings";
    /**
     * Built lazily by getDeleteDialog and set to null in onPause, so the first delete tap after a
     * pause builds a new dialog against the current activity.
     */
    private AlertDialog accountDeleteDialog;
    private UserWrapper userWrapper;
    /**
     * Static so the static logoutRunnable can reach them; every instance shares these fields.
     */
    private static Activity mActivity;
    private static ProfileController profileController;
    private static Callbacks mCallbacks;
    private Fragment vinculatedFragment;
    private Fragment notifFragment;
    private PreferenceScreen notifications;
    private static PreferenceManager prefManager;

    /**
     * Bound to the main looper, so the posted runnable touches preferences and callbacks on the UI
     * thread whatever thread delivers onLogout.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Resets the account category to its plain title, disables it, then tells the hosting
     * activity; when no activity or preference manager has been recorded it only refreshes the
     * placeline.
     */
    private static Runnable logoutRunnable = new Runnable() {
        @Override
        public void run() {
            App.refreshPlaceline();
            if (mActivity != null && prefManager != null) {
                Preference account = prefManager.findPreference("account_prefs");
                if (account != null) {
                    account.setTitle(R.string.account_settings);
                    account.setEnabled(false);
                }
                mCallbacks.onLogout();
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast throws ClassCastException if the hosting activity does not implement Callbacks;
        // the reference is kept statically for logoutRunnable.
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        profileController = ProfileController.getInstance(getActivity());
        userWrapper = new UserWrapper(getActivity());
        mActivity = getActivity();
        // The preferences must be inflated before the lookups below; a key missing from the XML
        // just leaves that entry without a listener.
        addPreferencesFromResource(R.xml.preferences);
        prefManager = getPreferenceManager();
        EasyTracker.getInstance(getActivity()).set("&cd", getClass().getSimpleName());
        EasyTracker.getInstance(getActivity()).send(MapBuilder.createAppView().build());
        if (prefManager != null) {
            // One ProfileListener instance serves all five entries, dispatching on the tapped
            // preference's key.
            ProfileListener listener = new ProfileListener();
            Preference logout = prefManager.findPreference(LOGOUT);
            if (logout != null) {
                logout.setOnPreferenceClickListener(listener);
            }
            Preference edit = prefManager.findPreference(EDIT_PROFILE);
            if (edit != null) {
                edit.setOnPreferenceClickListener(listener);
            }
            Preference delete = prefManager.findPreference(DELETE_ACC);
            if (delete != null) {
                delete.setOnPreferenceClickListener(listener);
            }
            Preference vinculated = prefManager.findPreference(VINCULATED);
            if (vinculated != null) {
                vinculated.setOnPreferenceClickListener(listener);
            }
            // Cast to PreferenceScreen; a preference of another type under this key would throw
            // ClassCastException.
            notifications = (PreferenceScreen) prefManager.findPreference(NOTIF_SETTINGS);
            if (notifications != null) {
                notifications.setOnPreferenceClickListener(listener);
            }

        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Re-records this instance in the static fields, since another ConfigFragment may have
        // overwritten them while this one was paused.
        mActivity = getActivity();
        prefManager = getPreferenceManager();
        if (getActivity() != null && getActivity().getActionBar() != null) {
            getActivity().getActionBar()
                    .setTitle(R.string.action_settings);
        }
        PreferenceScreen preferenceScreen = getPreferenceScreen();

        SharedPreferences sharedPreferences = preferenceScreen
                .getSharedPreferences();

        // Registered here and unregistered in onPause, so unit changes are tracked only while the
        // screen is resumed.
        if (sharedPreferences != null) {
            preferenceScreen.getSharedPreferences()
                    .registerOnSharedPreferenceChangeListener(this);
        }
        if (prefManager != null) {
            PreferenceCategory account = (PreferenceCategory) prefManager.findPreference("account_prefs");
            if (profileController == null) {
                profileController = ProfileController.getInstance(getActivity());
            }
            // Makes this fragment the receiver of logout results, which onLogout hands to
            // logoutRunnable.
            profileController.setOnLogoutListener(this);
            if (account != null) {
                if (profileController.isLogged()) {
                    account.setEnabled(true);
                    account.setTitle(R.string.account_settings);
                    // The title is reset on the line before, so the user name is appended once per
                    // resume: a base title "Account" and user "user1" give "Account user1" rather
                    // than a title that grows on every resume.
                    account.setTitle(account.getTitle() + " " + profileController.getUserSessionInfo().getUserName());
                } else {
                    account.setTitle(R.string.account_settings);
                    account.setEnabled(false);
                }
            }
        }
    }

    @Override
    public void onPause() {
        if (getPreferenceScreen() != null && getPreferenceScreen().getSharedPreferences() != null)
            getPreferenceScreen().getSharedPreferences()
                    .unregisterOnSharedPreferenceChangeListener(this);
        accountDeleteDialog = null;
        super.onPause();
    }

    @Override
    public void onStop() {
        // This cancels requests tagged with this class's simple name. The delete request queued by
        // the dialog is not among them.
        App.getInstance().cancelPendingRequests(getClass().getSimpleName());
        super.onStop();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the units key is handled; the preference lookup just confirms the entry exists
        // before an analytics event is sent.
        if (key.equals(KEY_UNIT) && getPreferenceManager() != null) {
            ListPreference units = (ListPreference) getPreferenceManager().findPreference(KEY_UNIT);
            if (units != null) {
                EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("ButtonClick",
                        "Settings", "UnitsChangeClick", 1L).build());
            }
        }
    }

    private class ProfileListener implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Logout, edit profile and delete account return true; the linked-accounts and
            // notification branches reach the final return false.
            String key = preference.getKey();
            if (LOGOUT.equals(key)) {
                if (getActivity() != null) {
                    EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("ButtonClick",
                            "Settings", "LogooutClick", 1L).build());
                    // Removes the stored token, token secret and Twitter name from default shared
                    // preferences before asking the controller to log out; the result arrives
                    // through onLogout or onLogoutFailed.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    prefs.edit().remove("token").remove("token_secret").remove("twitter_name").commit();
                }
                if (profileController == null) {
                    profileController = ProfileController.getInstance(getActivity());
                }
                profileController.logOut();

                return true;
            } else if (EDIT_PROFILE.equals(key)) {
                EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("ButtonClick",
                        "Settings", "EditProfileClick", 1L).build());
                startActivity(new Intent(getActivity(), EditProfileActivity.class));
                return true;
            } else if (DELETE_ACC.equals(key)) {
                EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("ButtonClick",
                        "Settings", "DeleteAccountClick", 1L).build());
                AlertDialog dialog = getDeleteDialog();
                dialog.show();
                return true;
            } else if (VINCULATED.equals(key)) {
                EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("ButtonClick",
                        "Settings", "VinculatedAccountsClick", 1L).build());
                FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager != null) {
                    // The linked-accounts fragment is created once per ConfigFragment and reused
                    // on later taps; replacing android.R.id.content with a back-stack entry lets
                    // Back return to the settings.
                    if (vinculatedFragment == null)
                        vinculatedFragment = new VinculatedAccountsFragment();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(android.R.id.content, vinculatedFragment, VinculatedAccountsFragment.TAG);
                    ft.addToBackStack(null);
                    ft.commit();
                }
            } else if (NOTIF_SETTINGS.equals(key)) {
                FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager != null) {
                    // Same pattern for notification settings: a cached fragment replaces the
                    // content view and is pushed onto the back stack.
                    if (notifFragment == null)
                        notifFragment = new NotifConfigFragment();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(android.R.id.content, notifFragment, VinculatedAccountsFragment.TAG);
                    ft.addToBackStack(null);
                    ft.commit();
                }
            }

            return false;
        }

    }

    /**
     * Creates the confirmation dialog once and caches it in accountDeleteDialog. Confirming reads
     * the current session's user id and token and queues the delete request; success calls
     * profileController.accountDeleted, failure shows the error message in a toast.
     */
    private AlertDialog getDeleteDialog() {
        if (accountDeleteDialog == null && getActivity() != null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.delete_user);
            builder.setMessage(R.string.delete_message);
            builder.setPositiveButton(R.string.delete_user, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Reads the static profileController when the button is pressed, so the
                    // session used is the one current at that moment.
                    UserSessionInfo userInfo = profileController.getUserSessionInfo();
                    GsonRequest<Object> deleteRequest = userWrapper.Delete(userInfo.getUserId(), userInfo.getToken(),
                            new ListenerId<Object>() {
                                @Override
                                public void onResponse(Object o, int id) {
                                    profileController.accountDeleted();
                                }
                            },
                            new ErrorListenerId() {
                                @Override
                                public void onErrorResponse(VolleyError error, int id) {
                                    // The answer can come after the screen was left.
                                    if (getActivity() != null)
                                        Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                    );
                    // Inside this listener the simple name is empty, so the App tags the request and
                    // onStop does not cancel it: a deletion sent is applied even after the screen
                    // is left.
                    App.getInstance().addToRequestQueue(deleteRequest, getClass().getSimpleName());
                }
            });
            // A null listener makes Cancel simply close the dialog.
            builder.setNegativeButton(android.R.string.cancel, null);

            accountDeleteDialog = builder.create();
        }

        return accountDeleteDialog;
    }

    @Override
    public void onLogout() {
        // Posting instead of running makes the UI update happen on the main thread after the
        // current callback returns.
        handler.post(logoutRunnable);
    }

    @Override
    public void onLogoutFailed(String error) {
        // The error text comes from the controller and is shown only while the fragment is
        // attached.
        if (getActivity() != null) {
            Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * A callback interface that all activities containing {@link com.mibelor.app.settings.ConfigFragment}s must
     * implement. This mechanism allows activities to be notified of various events.
     */
    public interface Callbacks {

        /**
         * When the user has logged out
         */
        void onLogout();
    }
}
