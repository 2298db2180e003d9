// Stand-in for the Flurry analytics agent (analytics service, not served): sessions and events go to the log.
package com.flurry.android;

import android.content.Context;
import android.location.Criteria;
import android.util.Log;

public final class FlurryAgent {
    private static final String TAG = "Flurry";

    /**
     * Like the next two setters, this stores nothing.
     */
    public static void setLocationCriteria(Criteria criteria) {
    }

    public static void setUseHttps(boolean useHttps) {
    }

    public static void setContinueSessionMillis(long millis) {
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "start " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "end " + context.getClass().getSimpleName());
    }

    public static void logEvent(String event) {
        Log.i(TAG, event);
    }
}
