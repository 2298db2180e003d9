/*
 * Shared base for the app's screens. A static list holds the activities that are between onResume
 * and onStop; it tells when the app comes back from the background (an empty list means nothing
 * was showing, so App.refreshPlaceline runs) and lets showNotification and hideNotification redraw
 * the options menu of every listed screen after they flip the static notified flag. onCreate sets
 * up crash reporting, the progress feature, up navigation and analytics with referrer data from
 * the launching URI, and onStart and onStop open and close the analytics sessions. A language
 * mismatch with the stored preference sends device info to the login service, and menu items open
 * publish, settings, info or the main screen.
 */
package com.mibelor.app.basecomponents;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Criteria;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.mibelor.app.App;
import com.mibelor.app.MainActivity;
import com.mibelor.app.R;
import com.mibelor.app.common.Log;
import com.mibelor.app.common.interfaces.ErrorListenerId;
import com.mibelor.app.common.interfaces.ListenerId;
import com.mibelor.app.datatypes.UserSessionInfo;
import com.mibelor.app.networkwrappers.GsonRequest;
import com.mibelor.app.networkwrappers.LoginServiceWrapper;
import com.mibelor.app.notifications.NotificationsController;
import com.mibelor.app.profile.controllers.ProfileController;
import com.mibelor.app.publish.PublishActivity;
import com.mibelor.app.settings.SettingsActivity;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Base activity that controls all activities
 */
public abstract class BaseActivity extends Activity {

    private static final String CAMPAIGN_SOURCE_PARAM = "utm_source";
    /**
     * Activities are added in onResume and removed in onStop, so during a switch between two
     * screens the outgoing one stays listed until after the incoming one has resumed.
     */
    private static List<BaseActivity> baseActivities = new LinkedList<BaseActivity>();
    protected boolean wasInBackground = true;
    private static boolean notified = false;
    private NotificationsController notificationsController;

    private static void registerBaseActivity(BaseActivity activity) {
        if (activity != null) {
            // Redrawing the menu on registration makes a newly resumed screen pick up the current
            // notified flag.
            activity.invalidateOptionsMenu();
            // A pause and resume without a stop must not register the activity twice.
            if (!baseActivities.contains(activity)) {
                baseActivities.add(activity);
            }
        }
    }

    private static void unregisterBaseActivity(BaseActivity activity) {
        if (activity != null) {
            baseActivities.remove(activity);
        }
    }

    private static boolean applicationWasInBackground() {
        return baseActivities.isEmpty();
    }

    /**
     * Sets the flag and redraws every registered menu; it returns false when no activity is
     * registered, in which case the flag is stored and only takes effect once a screen registers.
     */
    public static boolean showNotification() {
        boolean value = false;
        notified = true;
        for (BaseActivity activity : baseActivities) {
            activity.invalidateOptionsMenu();
            value = true;
        }
        return value;
    }

    public static void hideNotification() {
        notified = false;
        for (BaseActivity activity : baseActivities) {
            activity.invalidateOptionsMenu();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.start(this);
        // requestFeature must run before any content view is set, so subclasses have to call
        // super.onCreate before setContentView.
        getWindow().requestFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        Intent sentIntent = getIntent();
        Uri data = sentIntent.getData();

        EasyTracker easyTracker = EasyTracker.getInstance(this);
        // The screen name set here is attached to the hits this tracker sends later.
        easyTracker.set("&cd", this.getClass().getSimpleName());
        MapBuilder.createAppView().setAll(getReferrerMapFromUri(data));

        notificationsController = NotificationsController.getInstance(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        checkLanguageChange(newConfig);
    }

    /**
     * Determines if there was a language changed
     *
     * @return If had a language changed
     */
    protected boolean checkLanguageChange(final Configuration newConfig) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // onResume passes null, so the default locale is compared in that case, while a
        // configuration change uses the new configuration's locale.
        String currentLanguage = (newConfig != null) ? newConfig.locale.getLanguage() : Locale
                .getDefault().getLanguage();
        // An unset preference defaults to the default locale's language, so with a null
        // configuration the check reports no change.
        String oldLanguage = preferences.getString("language", Locale.getDefault().getLanguage());

        boolean changed = !oldLanguage.equalsIgnoreCase(currentLanguage);
        if (changed) {

            LoginServiceWrapper wrapper = new LoginServiceWrapper(this);
            UserSessionInfo sessionInfo = ProfileController.getInstance(this).getUserSessionInfo();
            // The request uses the user id and token from the stored session, and both of its
            // listeners only write a log line.
            GsonRequest request = wrapper.SetDeviceInfo(sessionInfo.getUserId(), sessionInfo.getToken(), "",
                    new ListenerId() {
                        @Override
                        public void onResponse(Object response, int connectionId) {
                            Log.i(getClass().getSimpleName(), "Language changed");
                        }
                    }, new ErrorListenerId() {
                        @Override
                        public void onErrorResponse(VolleyError error, int connectionId) {
                            Log.i(getClass().getSimpleName(), "Language change error");
                        }
                    });
            // The request is tagged with the activity class's simple name, the same key that
            // App.cancelPendingRequests is given elsewhere in this code.
            request.setTag(getClass().getSimpleName());
            App.getInstance().addToRequestQueue(request);
        }
        return changed;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its fonts to the views this
        // activity inflates.
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }

    /**
     * Builds the analytics campaign fields from a launch URI. A null URI gives an empty map. A URI
     * carrying utm_source stores that value under "referrer" and copies all campaign parameters
     * from the URL. Otherwise a URI with authority "news" gives &cm=referral and &cs=news, and a
     * URI with no authority gives an empty map.
     */
    Map<String, String> getReferrerMapFromUri(Uri uri) {

        MapBuilder paramsMap = new MapBuilder();

        if (uri == null) {
            return paramsMap.build();
        }

        // If this is a referral with a source or any other supported campaign param,
        // use it, otherwise use "referral".
        if (uri.getQueryParameter(CAMPAIGN_SOURCE_PARAM) != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            if (preferences != null) {
                String referrer = uri.getQueryParameter(CAMPAIGN_SOURCE_PARAM);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("referrer", referrer);
                // commit writes the preference synchronously before the method continues.
                editor.commit();
            }
            // Set the campaign params from the input URI.
            paramsMap.setCampaignParamsFromUrl(uri.toString());
        } else {
            // No campaign source: set medium "referral" and use the URI authority as source.
            if (uri.getAuthority() != null) {
                paramsMap.set("&cm", "referral");
                paramsMap.set("&cs", uri.getAuthority());
            }
        }
        return paramsMap.build();
    }

    @Override
    protected void onStart() {
        super.onStart();

        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_MEDIUM);
        FlurryAgent.setLocationCriteria(criteria);
        FlurryAgent.setUseHttps(true);
        // 2 * 60000 ms is two minutes, so a session started again within that time continues the
        // earlier Flurry session instead of opening a new one.
        FlurryAgent.setContinueSessionMillis(2 * 60000);
        // Paired with onEndSession in onStop, and likewise activityStart with activityStop.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return the newest intent rather
        // than the one that created the activity.
        this.setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The check has to run before registering this activity, because registering makes the
        // list non-empty. An activity that resumes while the list is empty triggers the refresh;
        // one that resumes while another is still unstopped does not.
        boolean inBackground = applicationWasInBackground();
        registerBaseActivity(this);
        if (inBackground) {
            App.refreshPlaceline();
        }
        // Passing null makes the check compare the default locale's language with the stored one.
        checkLanguageChange(null);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    @Override
    protected void onStop() {
        // Unregistering in onStop rather than onPause keeps the outgoing screen listed while the
        // next one resumes, so moving between screens is not mistaken for a return from the
        // background.
        unregisterBaseActivity(this);
        EasyTracker.getInstance(this).activityStop(this);

        FlurryAgent.onEndSession(this);
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.base, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The first item of R.menu.base is treated as the notification item, and the size guard
        // skips menus with no items.
        if (menu.size() > 0) {
            MenuItem notifications = menu.getItem(0);

            // Visibility and enablement both follow the static flag that showNotification and
            // hideNotification toggle.
            notifications.setVisible(notified).setEnabled(notified);
            notifications.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (notifications.isVisible()) {
                // An analytics event is sent each time the menu is prepared while the item is
                // visible, so every redraw counts again.
                EasyTracker.getInstance(this).send(
                        MapBuilder.createEvent("Notification", "Show", "Inside App", 1L).build());
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.action_refresh:
                refresh();
                FlurryAgent.logEvent("Refresh");
                break;
            case R.id.action_add:
                intent = new Intent(this, PublishActivity.class);
                FlurryAgent.logEvent("Add New");
                startActivity(intent);
                break;
            case R.id.action_settings:
                intent = new Intent(this, SettingsActivity.class);
                intent.putExtra("type", "settings");
                startActivity(intent);
                break;
            case R.id.action_about:
                intent = new Intent(this, SettingsActivity.class);
                intent.putExtra("type", "info");
                startActivity(intent);
                break;
            case R.id.action_notification:
                EasyTracker.getInstance(this).send(
                        MapBuilder.createEvent("Notification", "click", "NotifiedInsideApp", 1L).build());
                // Pending notifications are cleared before the main activity opens with the
                // "notification" extra set to true.
                notificationsController.unNotifyAll();
                intent = new Intent(this, MainActivity.class);
                intent.putExtra("notification", true);
                startActivity(intent);
                break;
            default:
                // Only ids not handled above reach the superclass; handled items leave result
                // false.
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Called when the refresh action is selected; subclasses override it.
     */
    protected void refresh() {

    }
}
