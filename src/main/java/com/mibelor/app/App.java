/*
 * Android application class that configures app-wide services at startup and holds shared state
 * for the rest of the app. Four "needs refresh" flags are kept in the default SharedPreferences.
 * Each defaults to true when never written. A refresh call sets a flag and the matching
 * "Refreshed" call clears it. onCreate stores the static context before anything else, because
 * every flag method reads prefs through it. It then starts the check broadcast, location tracking,
 * image loading and services. A Volley request queue is created lazily and shared, with requests
 * tagged so they can be cancelled together.
 */
package com.mibelor.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.Volley;
import com.mibelor.app.checker.CheckerConstants;
import com.mibelor.app.location.LocationConstants;
import com.mibelor.app.location.LocationController;
import com.mibelor.app.location.LocationReceiver;
import com.mibelor.app.location.LocationService;
import com.mibelor.app.privatemail.PrivateYipisController;
import com.mibelor.app.profile.controllers.ProfileController;
import com.mibelor.app.superyipis.SuperYipisService;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.L;
import com.nostra13.universalimageloader.utils.StorageUtils;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class App extends Application {

    /**
     * Assigned in onCreate, so getInstance returns null until the application has been created.
     */
    private static App sInstance;
    private static Context appContext;

    /**
     * Defaults to true when the key was never written, so a fresh install treats the placeline as
     * stale until placelineRefreshed is called.
     */
    public static boolean hasToRefreshPlaceline(){
        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getBoolean("refreshPlaceline", true);
    }

    /**
     * Marking the placeline stale also marks neighbors stale. commit writes synchronously, so a
     * following hasToRefresh call sees the new value.
     */
    public static void refreshPlaceline(){
        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(appContext);
        prefs.edit().putBoolean("refreshPlaceline", true).commit();
        refreshNeighbors();
    }

    /**
     * Clears only the placeline flag, leaving the neighbors flag as refreshPlaceline set it.
     */
    public static void placelineRefreshed(){
        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(appContext);
        prefs.edit().putBoolean("refreshPlaceline", false).commit();
    }

    /**
     * Same default-true rule as the placeline flag, read from the "refreshNeighbors" key.
     */
    public static boolean hasToRefreshNeighbors(){
        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getBoolean("refreshNeighbors", true);
    }

    public static void refreshNeighbors(){
        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(appContext);
        prefs.edit().putBoolean("refreshNeighbors", true).commit();
    }

    public static void neighborsRefreshed(){
        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(appContext);
        prefs.edit().putBoolean("refreshNeighbors", false).commit();
    }

    public static boolean hasToRefreshProfile(){
        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getBoolean("refreshProfile", true);
    }

    public static void refreshProfile(){
        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(appContext);
        prefs.edit().putBoolean("refreshProfile", true).commit();
    }

    public static void profileRefreshed(){
        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(appContext);
        prefs.edit().putBoolean("refreshProfile", false).commit();
    }

    public static boolean hasToRefreshPrivates(){
        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(appContext);
        return prefs.getBoolean("refreshPrivates", true);
    }

    public static void refreshPrivates(){
        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(appContext);
        prefs.edit().putBoolean("refreshPrivates", true).commit();
    }

    public static void privatesRefreshed(){
        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(appContext);
        prefs.edit().putBoolean("refreshPrivates", false).commit();
    }

    /**
     * A null context is ignored silently and no credentials are restored.
     */
    public static void restoreCredentials(Context context){
        if(context!=null){
            ProfileController profileController = ProfileController.getInstance(context);
            profileController.restoreCredentials();
        }
    }

    public static synchronized App getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Sets OpenSans-Regular as the default font used by Calligraphy.
        CalligraphyConfig.initDefault("OpenSans-Regular.ttf");
        // Must be set before any static flag method runs, since each passes appContext to
        // PreferenceManager.
        appContext = this;
        sInstance = this;

        // Open SharedPreferences file
        SharedPreferences settings = getSharedPreferences(CheckerConstants.CHECK_PREFS_FILE, MODE_PRIVATE);

        // Edit the saved value
        settings.edit().putLong(CheckerConstants.CHECK_STORED_TIME, CheckerConstants.CHECK_MIN_DELAY).commit();


        // Implicit broadcast carrying only the action and the default category, so any receiver
        // registered for ACTION_START_CHECK gets it.
        Intent intent = new Intent();
        intent.setAction(CheckerConstants.ACTION_START_CHECK);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);

        IntentFilter filter = new IntentFilter();
        filter.addAction(LocationConstants.ACTION_LOCATION_UPDATED);

        // Registered on the application itself, so it keeps receiving ACTION_LOCATION_UPDATED
        // broadcasts for the process lifetime.
        LocationReceiver mLocationReceiver = new LocationReceiver();
        registerReceiver(mLocationReceiver, filter);

        Intent startServiceIntent = new Intent(this, LocationService.class);
        startService(startServiceIntent);


        // These options become the loader's defaults, so display calls without their own options
        // use them.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        L.writeLogs(false);

        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);

        // The same drawable serves for an empty URI, a failed load and a load in progress.
        builder.showImageForEmptyUri(R.drawable.envelope_140);
        builder.showImageOnFail(R.drawable.envelope_140);
        builder.showImageOnLoading(R.drawable.envelope_140);

        // Decodes images scaled down by powers of two, for example to 1/2 or 1/4 of each
        // dimension, which keeps bitmap memory lower.
        builder.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);

        DisplayImageOptions options = builder.build();

        StorageUtils.getCacheDirectory(getApplicationContext());

        ImageLoaderConfiguration.Builder imgBuilder = new ImageLoaderConfiguration
                .Builder(this.getBaseContext());

        imgBuilder.diskCacheFileNameGenerator(
                new Md5FileNameGenerator()).defaultDisplayImageOptions(options).build();

        // Weak references let the garbage collector reclaim cached bitmaps under memory pressure.
        // The disk cache is still kept.
        imgBuilder.memoryCache(new WeakMemoryCache());

        ImageLoaderConfiguration config = imgBuilder.build();
        ImageLoader imageLoader=ImageLoader.getInstance();
        // The ImageLoader singleton must be initialised here before any display call elsewhere in
        // the app.
        imageLoader.init(config);

        // Creates the location controller singleton early so it is bound to the application
        // context.
        LocationController.getInstance(this);
        Intent superYipisServiceIntent = new Intent(this, SuperYipisService.class);
        startService(superYipisServiceIntent);

        PrivateYipisController.getInstance(this).newConversation("", null, true);
    }

    /**
     * Created on first use with the application context, then reused for every later request.
     */
    public RequestQueue getRequestQueue()
    {
        if (mRequestQueue == null)
        {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag)
    {
        // A null or empty tag falls back to the App instance, the same tag the single-argument
        // overload uses, so cancelPendingRequests(this) cancels both kinds.
        req.setTag(TextUtils.isEmpty(tag) ? this : tag);
        VolleyLog.d("Adding request to queue: %s", req.getUrl());
        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req)
    {
        req.setTag(this);
        getRequestQueue().add(req);
    }

    /**
     * Does nothing if no request was ever queued, since the queue has not been created yet.
     */
    public void cancelPendingRequests(Object tag)
    {
        if (mRequestQueue != null)
        {
            mRequestQueue.cancelAll(tag);
        }
    }

    private RequestQueue mRequestQueue;
}
