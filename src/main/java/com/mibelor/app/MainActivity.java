/*
 * Hosts the app's main screen: a navigation drawer plus one container whose fragment is swapped
 * for the chosen section. onCreate wires the drawer, registers an anonymous profile when needed,
 * counts sessions and reads map coordinates from the launch intent. onResume checks that location
 * is switched on, then checkIntentExtras turns intent extras into drawer selections.
 * onNavigationDrawerItemSelected maps a position to a cached fragment or opens settings or info.
 * The static fragment fields share one instance per section across activity instances, and the
 * coordinates, zoom and hasCoords fields carry map targets from onCreate to onResume.
 */
package com.mibelor.app;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.model.LatLng;
import com.mibelor.app.basecomponents.BaseLocationActivity;
import com.mibelor.app.common.Log;
import com.mibelor.app.common.interfaces.OnPhotoDownloadedListener;
import com.mibelor.app.common.interfaces.OnTaskCompletedListener;
import com.mibelor.app.drawer.NavigationDrawerFragment;
import com.mibelor.app.friends.FriendsTabFragment;
import com.mibelor.app.location.LocationController;
import com.mibelor.app.location.SupportMapFragmentExtended;
import com.mibelor.app.notifications.NotificationsController;
import com.mibelor.app.notifications.NotificationsFragment;
import com.mibelor.app.placeline.PhotoFragment;
import com.mibelor.app.placeline.PlacelineFragment;
import com.mibelor.app.profile.LoginFragment;
import com.mibelor.app.profile.ProfileFragment;
import com.mibelor.app.profile.controllers.ProfileController;
import com.mibelor.app.routes.RouteFragment;
import com.mibelor.app.routes.SurveyFragment;
import com.mibelor.app.settings.SettingsActivity;
import com.mibelor.app.superyipis.SuperYipisTabsFragment;
import com.mibelor.app.yipers.NearYipersFragment;

import java.util.Locale;

/**
 * Implements four callbacks: drawer selection, photo download, map click and task completion. The
 * locationController and wasInBackground fields used below are inherited from
 * BaseLocationActivity.
 */
public class MainActivity extends BaseLocationActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks, OnPhotoDownloadedListener, SupportMapFragmentExtended.Callbacks, OnTaskCompletedListener {

    /**
     * These fields are static, so they outlive this activity instance. Each section's fragment is
     * built on its first selection and reused on later ones, even after the activity is recreated.
     */
    private static Fragment notification;
    private static Fragment placeline;
    private static Fragment friends;
    private static Fragment profile;
    private static Fragment nearYipers;
    private static Fragment inspirationYipis;
    private static Fragment routes;
    /**
     * Unlike the other sections, the map fragment comes from LocationController. checkIntentExtras
     * calls refresh on it after setting a lock position.
     */
    private static SupportMapFragmentExtended locationMap;
    /**
     * Request code passed to the Play services error dialog in servicesConnected.
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    private NavigationDrawerFragment mNavigationDrawerFragment;
    /**
     * PROFILE is 0 and the drawer sections run from 0 to 8, so NOTIFICATION at 200 does not
     * collide with any of them.
     */
    public static final int NOTIFICATION = 200;
    public static final int PLACELINE = 1;
    public static final int LOCATION = 2;
    public static final int FRIENDS = 3;
    public static final int NEAR_YIPERS = 4;
    public static final int INSPIRATION = 5;
    public static final int ROUTES = 6;
    public static final int SETTINGS = 7;
    public static final int INFO = 8;
    public static final String KEY_UNIT = "units";
    public static final int PROFILE = 0;
    private ProfileController profileController;

    /**
     * Set when an intent carries "gotomapwithcoords". The block at the end of checkIntentExtras
     * consumes it and sets it back to false.
     */
    private boolean hasCoords = false;

    private LatLng coordinates = null;
    /**
     * Replaced by the intent's "zoom" int. Bundle.getInt returns 0 when that key is absent, so
     * coordinates sent without a zoom give zoom 0, not 18.
     */
    private int zoom = 18;

    /**
     * Set to true in onStop and onDestroy and to false in onCreate and onResume. onPhotoDownloaded
     * reads it so that no photo dialog opens while the screen is stopped.
     */
    private boolean isDestroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isDestroyed = false;

        setContentView(R.layout.activity_new_main);

        // Both controllers must exist before the drawer setup below, which reads
        // locationController, and before checkTutorialAndSaveDimensions, which reads
        // profileController.
        profileController = ProfileController.getInstance(this);
        locationController = LocationController.getInstance(this);

        // Anonymous registration happens only for a migrated profile that is neither logged in nor
        // holding an anonymous token.
        if (profileController.isMigrated()) {
            if (!profileController.isLogged() && !profileController.hasAnonymousToken()) {
                profileController.registerAsAnonymous();
            }
        }

        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getFragmentManager().findFragmentById(R.id.navigation_drawer);

        // The drawer is bound to the layout here, before onResume's checkIntentExtras drives
        // selections through it.
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

        // Syncs the drawer's location indicator with the controller's lock state. onMapClicked
        // keeps it in sync afterwards.
        mNavigationDrawerFragment.changeLocationPing(locationController.isLocked());

        ensureServiceStarted();
        // If Play services are unavailable this shows an error dialog; startup continues either
        // way.
        servicesConnected();
        checkTutorialAndSaveDimensions();

        Intent intent = getIntent();

        // The extra is not removed here. In onResume, checkIntentExtras reads it again and then
        // removes it.
        if (intent.getExtras() != null) {
            if (intent.hasExtra("gotomapwithcoords")) {
                coordinates = intent.getExtras().getParcelable("gotomapwithcoords");
                this.zoom = intent.getExtras().getInt("zoom");
                hasCoords = true;
            }
        }
    }

    /**
     * Below KitKat, location counts as available if either the GPS or the network provider is
     * enabled. From KitKat on, it reads the secure LOCATION_MODE setting instead.
     */
    @SuppressWarnings("deprecation")
    private boolean locationProvidersAvailable() {

        boolean isLocationAvailable = false;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                isLocationAvailable = true;
            }
        } else {
            // Stays -1 if the setting is missing, and that case is reported as unavailable.
            int locationMode = -1;

            try {
                locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            if (locationMode != -1) {
                if (locationMode != Settings.Secure.LOCATION_MODE_OFF) {
                    isLocationAvailable = true;
                }
            }

        }

        return isLocationAvailable;
    }

    /**
     * The dialog cannot be cancelled, and its only button opens the system location settings. When
     * the user returns, onResume checks again and shows the dialog again if location is still off.
     */
    private void showLocationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Activar servicios de localizaci\u00f3n");
        builder.setMessage("MIBELOR necesita que actives los servicios de localizaci\u00f3n para continuar");
        builder.setCancelable(false);
        builder.setPositiveButton("Activar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent viewIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(viewIntent);
            }
        });
        AlertDialog locationDialog = builder.create();
        locationDialog.show();
    }

    private void ensureServiceStarted() {
    }


    /**
     * Each call increments the stored session count, so a first launch goes from 0 to 1. It then
     * stores the language and sends analytics views that carry the count.
     */
    private void checkTutorialAndSaveDimensions() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        int sessionNumber = prefs.getInt("sessionNumber", 0);
        sessionNumber++;

        editor.putInt("sessionNumber", sessionNumber);

        // Normalizes the language: "es" becomes "ES", "en" becomes "EN", and any other language,
        // such as "fr", becomes "EN". onResume repeats this so a locale change made while the app
        // was away is picked up.
        String lang = Locale.getDefault().getLanguage().toUpperCase();

        if ("EN".equalsIgnoreCase(lang) || "ES".equalsIgnoreCase(lang)) {
            lang = "ES".equalsIgnoreCase(lang) ? "ES" : "EN";
        } else {
            lang = "EN";
        }

        editor.putString("language", lang);
        // commit writes synchronously, so the values are stored before the analytics calls below
        // run.
        editor.commit();

        // "&cd" is the analytics screen-name field. Views sent after this are reported under
        // "MainActivity" until it is changed.
        EasyTracker.getInstance(this).set("&cd", "MainActivity");
        EasyTracker.getInstance(this).send(MapBuilder.createAppView().set(Fields.customDimension(1), Integer.toString(sessionNumber)).build());

        // A second view sends the same session count under custom dimension 2.
        EasyTracker.getInstance(this).send(MapBuilder.createAppView()
                .set(Fields.customDimension(2), Integer.toString(sessionNumber))
                .build());

        // The screen name is switched to reflect login state, and one view is sent for it.
        if (profileController.isLogged()) {
            EasyTracker.getInstance(this).set("&cd", "logged_user");
            EasyTracker.getInstance(this).send(MapBuilder.createAppView()
                    .build());
        } else {
            EasyTracker.getInstance(this).set("&cd", "not_logged");
            EasyTracker.getInstance(this).send(MapBuilder.createAppView()
                    .build());
        }
    }

    /**
     * Without setIntent, getIntent in onResume would keep returning the original launch intent and
     * ignore the new extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        isDestroyed = false;
        super.onResume();

        // Extras are handled only when location is on. Otherwise they stay on the intent until a
        // later resume, after location has been enabled.
        if (!locationProvidersAvailable()) {
            showLocationDialog();
        } else {
            profileController = profileController == null ? ProfileController.getInstance(this) : profileController;

            // The placeline is refreshed once on return from the background, then the flag is
            // cleared.
            if (wasInBackground) {
                App.refreshPlaceline();
                wasInBackground = false;
            }

            Bundle extras = getIntent().getExtras();

            if (extras != null) {
                checkIntentExtras(extras);
            }
        }


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        String lang = Locale.getDefault().getLanguage().toUpperCase();

        if ("EN".equalsIgnoreCase(lang) || "ES".equalsIgnoreCase(lang)) {
            lang = "ES".equalsIgnoreCase(lang) ? "ES" : "EN";
        } else {
            lang = "EN";
        }

        editor.putString("language", lang);
        editor.commit();
    }

    /**
     * Only the first matching branch runs on each call, and its extra is removed so that a later
     * resume with the same intent does not repeat it. For example, an intent with both
     * "notification" and "gotomap" set to true selects PLACELINE now and keeps "gotomap" for the
     * next resume.
     */
    private void checkIntentExtras(Bundle extras) {
        Intent intent = getIntent();

        if (extras.getBoolean("notification", false)) {

            // Each branch guards against reselecting the section already shown.
            if (mNavigationDrawerFragment.getNavigationIndexPosition() != PLACELINE) {
                mNavigationDrawerFragment.selectItem(PLACELINE);
            }

            intent.removeExtra("notification");
        } else if (extras.getBoolean("gotologin", false)) {

            if (mNavigationDrawerFragment.getNavigationIndexPosition() != PROFILE) {
                mNavigationDrawerFragment.selectItem(PROFILE);
            }

            intent.removeExtra("gotologin");
        } else if (extras.getBoolean("gotomap", false)) {

            if (mNavigationDrawerFragment.getNavigationIndexPosition() != LOCATION) {
                mNavigationDrawerFragment.selectItem(LOCATION);
            }

            intent.removeExtra("gotomap");
        } else if (intent.hasExtra("gotomapwithcoords")) {

            coordinates = extras.getParcelable("gotomapwithcoords");
            zoom = extras.getInt("zoom");
            hasCoords = true;
            // The lock position is set before switching to the map, so the map opens at these
            // coordinates.
            getLocationController().setLockPosition(coordinates, zoom);

            if (mNavigationDrawerFragment.getNavigationIndexPosition() != LOCATION) {
                mNavigationDrawerFragment.selectItem(LOCATION);
            }

            intent.removeExtra("gotomapwithcoords");
            locationMap.refresh();
        } else if (intent.hasExtra("Openned")) {
            // Type defaults to 1. Any value not listed, such as 4, leaves the event label
            // unchanged.
            int type = intent.getIntExtra("Type", 1);
            String mensaje = "";
            switch (type) {
                case 1:
                    mensaje = "NotifiedOutsideApp";
                    break;
                case 2:
                    mensaje = "NotifiedOutsideApp BroadcastNotification";
                    break;
                case 3:
                    mensaje = "NotifiedOutsideApp GlobalNotification";
                    break;
                case 5:
                    mensaje = "NotifiedOutsideApp PrivateNotification";
                    break;
                default:
                    break;
            }

            EasyTracker.getInstance(this).send(MapBuilder.createEvent("Notification", "click", mensaje, 1L).build());


            // The placeline is refreshed only when arriving from another section.
            if (mNavigationDrawerFragment.getNavigationIndexPosition() != PLACELINE) {
                App.refreshPlaceline();
                mNavigationDrawerFragment.selectItem(PLACELINE);
                ((PlacelineFragment) placeline).refresh();
            }

            intent.removeExtra("Openned");
        } else if (intent.hasExtra("gotoroutes")) {
            // Here a missing "routes" preference counts as false, so "gotoroutes" is ignored until
            // the flag is stored as true. onNavigationDrawerItemSelected treats a missing flag as
            // true.
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            boolean hasRoutes = prefs.getBoolean("routes", false);

            if (hasRoutes) {
                if (mNavigationDrawerFragment.getNavigationIndexPosition() != ROUTES) {
                    mNavigationDrawerFragment.selectItem(ROUTES);
                }
            }

            // The extra is removed even when routes are off, so it is not retried.
            intent.removeExtra("gotoroutes");
        }

        // Applies the coordinates once, whether read in onCreate or in the branch above: the lock
        // and the LOCATION section are not re-applied on later passes.
        if (coordinates != null && hasCoords) {

            if (mNavigationDrawerFragment.getNavigationIndexPosition() != LOCATION) {
                mNavigationDrawerFragment.selectItem(LOCATION);
            }

            getLocationController().setLockPosition(coordinates, zoom);
            hasCoords = false;
        }
    }

    @Override
    protected void onStop() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // Records that the screen has been stopped at least once, for readers of the "canRestore"
        // preference.
        editor.putBoolean("canRestore", true);
        editor.commit();
        isDestroyed = true;

        super.onStop();
    }


    @Override
    protected void onDestroy() {
        isDestroyed = true;
        // The placeline is refreshed when the activity is destroyed, as it is on each location
        // change.
        App.refreshPlaceline();

        super.onDestroy();
    }

    /**
     * Creates the controller lazily in case the inherited field is still null.
     */
    private LocationController getLocationController() {
        if (locationController == null) {
            locationController = LocationController.getInstance(this);
        }

        return locationController;
    }

    /**
     * Does nothing before the drawer is set up or when the requested section is already shown.
     */
    public void selectItem(int position) {
        if (mNavigationDrawerFragment != null && mNavigationDrawerFragment.getNavigationIndexPosition() != position) {
            mNavigationDrawerFragment.selectItem(position);
        }
    }

    /**
     * Builds or reuses the section's fragment, records a click event and replaces the container's
     * content. Unknown positions fall through to default, which shares the PLACELINE case.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        Fragment fragment = null;
        String tag = "";
        String event = "";

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing preference counts as true here. When routes are off, positions shift: ROUTES
        // (6) opens Settings and SETTINGS (7) opens Info.
        boolean showRoutes = prefs.getBoolean("routes", true);

        switch (position) {
            case NOTIFICATION:
                event = "Notifications";
                fragment = notification == null ? NotificationsFragment.newInstance(null) : notification;
                notification = fragment;
                tag = "NotificationsFragment";
                break;
            case PLACELINE:
            default:
                event = "Placeline";
                fragment = placeline == null ? PlacelineFragment.newInstance(null) : placeline;
                placeline = fragment;
                tag = PlacelineFragment.mTag;
                break;
            case LOCATION:
                event = "LocationMap";
                // The map fragment is cached in the static locationMap field, like the other
                // sections.
                locationMap = locationMap == null ? getLocationController().getFragment() : locationMap;
                fragment = locationMap;
                tag = "SupportMapFragmentExtended";
                break;
            case FRIENDS:
                event = "Friends";
                fragment = friends == null ? FriendsTabFragment.newInstance(null) : friends;
                friends = fragment;
                tag = "FriendsTabFragment";
                break;
            case NEAR_YIPERS:
                event = "Yipers";
                fragment = nearYipers == null ? NearYipersFragment.newInstance(null) : nearYipers;
                nearYipers = fragment;
                tag = "NearYipersFragment";
                break;
            case INSPIRATION:
                event = "SuperYipis";
                fragment = inspirationYipis == null ? SuperYipisTabsFragment.newInstance(null) : inspirationYipis;
                inspirationYipis = fragment;
                tag = "ClosestSuperYipisFragment";
                break;
            case PROFILE:
                // The profile fragment is built once with the session's user id and then reused.
                // LoginFragment is not cached, so every selection made while logged out gets a
                // fresh one.
                profileController = ProfileController.getInstance(this);

                if (profileController.isLogged()) {
                    event = "Profile";
                    fragment = profile == null ? ProfileFragment.newInstance(profileController.getUserSessionInfo().getUserId(), true) : profile;
                    profile = fragment;
                    tag = "ProfileFragment";
                } else {
                    event = "Login";
                    fragment = LoginFragment.newInstance();
                    tag = "LoginFragment";
                }

                break;
            case ROUTES:

                if (showRoutes) {
                    event = "routes";
                    fragment = routes == null ? RouteFragment.newInstance(null) : routes;
                    routes = fragment;
                    tag = "ClosestSuperYipisFragment";
                } else {
                    event = "Settings";
                    showSettings(event);
                    // Settings and info open SettingsActivity and return early, so the container
                    // is left as it is.
                    return;
                }

                break;
            case SETTINGS:
                if (showRoutes) {
                    event = "Settings";
                    showSettings(event);
                } else {
                    event = "Info";
                    showInfo(event);
                }

                return;
            case INFO:
                event = "Info";
                showInfo(event);
                return;
        }

        EasyTracker.getInstance(this).send(MapBuilder.createEvent("ButtonClick", "MainActivity", event, 1L).build());

        // The transaction is skipped when the activity is finishing. commitAllowingStateLoss lets
        // it run after state is saved, where commit would throw.
        if (!isFinishing()) {
            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.container, fragment, tag).commitAllowingStateLoss();

            // Resets the action bar so onPrepareOptionsMenu runs again for the new section.
            restoreActionBar();
        }
    }

    private void showSettings(String event) {
        EasyTracker.getInstance(this).send(MapBuilder.createEvent("ButtonClick", "MainActivity", event, 1L).build());
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.putExtra("type", "settings");
        startActivity(intent);
    }

    private void showInfo(String event) {
        EasyTracker.getInstance(this).send(MapBuilder.createEvent("ButtonClick", "MainActivity", event, 1L).build());
        Intent intent = new Intent(this, SettingsActivity.class);
        intent.putExtra("type", "info");
        startActivity(intent);
    }


    /**
     * Resets the action bar to standard navigation and invalidates the menu, which triggers
     * onPrepareOptionsMenu.
     */
    @SuppressLint("AppCompatMethod")
    public void restoreActionBar() {
        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            invalidateOptionsMenu();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Only the action_add item stays visible and enabled; every other menu item is hidden.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem thisItem = menu.getItem(i);

            if (thisItem.getItemId() == R.id.action_add) {
                thisItem.setEnabled(true);
                thisItem.setVisible(true);
            } else {
                thisItem.setVisible(false);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;

        switch (item.getItemId()) {
            case R.id.action_notification:
                // The notification action clears all notifications, then shows the placeline
                // unless it is already the current section.
                EasyTracker.getInstance(this).send(MapBuilder.createEvent("Notification", "click", "YipiNotifiedOpen", 1L).build());
                NotificationsController.getInstance(this).unNotifyAll();

                if (mNavigationDrawerFragment.getNavigationIndexPosition() != PLACELINE) {
                    mNavigationDrawerFragment.selectItem(PLACELINE);
                }

                break;
            default:
                // Any other item is passed to the base class, which decides the return value.
                returnValue = super.onOptionsItemSelected(item);
                break;
        }

        return returnValue;
    }

    /**
     * After the base class handles the fix, each location change refreshes the placeline.
     */
    @Override
    public void onLocationChanged(Location location) {
        super.onLocationChanged(location);

        App.refreshPlaceline();
    }

    /**
     * Returns true only when the result is SUCCESS. Otherwise it wraps the platform's error dialog
     * in a DialogFragment and shows it; when getErrorDialog returns null, nothing is shown.
     */
    private boolean servicesConnected() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (ConnectionResult.SUCCESS == resultCode) {
            Log.d("Location Updates", "Google Play services is available.");
            return true;
        } else {

            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, CONNECTION_FAILURE_RESOLUTION_REQUEST);

            if (errorDialog != null) {
                ErrorDialogFragment errorFragment = new ErrorDialogFragment();
                errorFragment.setDialog(errorDialog);
                errorFragment.show(this.getFragmentManager(), "Location Updates");
            }
        }

        return false;
    }

    /**
     * The public no-argument constructor lets the framework recreate the fragment. After
     * recreation mDialog is null, so onCreateDialog turns off dialog display instead of showing
     * nothing.
     */
    public static class ErrorDialogFragment extends DialogFragment {
        private Dialog mDialog = null;

        public ErrorDialogFragment() {
            super();
        }

        public void setDialog(Dialog dialog) {
            mDialog = dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (mDialog == null) {
                setShowsDialog(false);
            }

            return mDialog;
        }
    }

    /**
     * The bitmap and a "noText" flag are passed to PhotoFragment and shown as a dialog, but only
     * while the activity is neither finishing nor stopped.
     */
    @Override
    public void onPhotoDownloaded(Bitmap result) {
        if (!this.isFinishing() && !isDestroyed) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("image", result);
            bundle.putBoolean("noText", true);
            PhotoFragment fragment = PhotoFragment.newInstance(bundle);
            fragment.show(getFragmentManager(), PhotoFragment.TAG);
        }
    }

    /**
     * Keeps the drawer's location indicator in step with the map's lock state.
     */
    @Override
    public void onMapClicked(boolean isLocationLocked) {
        mNavigationDrawerFragment.changeLocationPing(isLocationLocked);
    }

    /**
     * A String result adds a survey over the current section and puts it on the back stack, so
     * Back returns to that section. Any other object is cast to Boolean and posted to the main
     * looper, where it opens or closes the drawer.
     */
    @Override
    public void onTaskCompleted(final Object object) {
        if (object instanceof String) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(R.id.container, SurveyFragment.newInstance(null), "SurveyFragment");
            ft.addToBackStack(null);
            ft.commit();
        } else {
            Handler handler = new Handler(Looper.getMainLooper());

            handler.post(new Runnable() {
                @Override
                public void run() {
                    Boolean show = (Boolean) object;

                    if (show) {
                        mNavigationDrawerFragment.openDrawer();
                    } else {
                        mNavigationDrawerFragment.closeDrawer();
                    }
                }
            });
        }

    }
}
