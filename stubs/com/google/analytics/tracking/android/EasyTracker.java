// Stand-in for Google Analytics v3's EasyTracker: one tracker per process; activity starts and stops are sent as hits.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker extends Tracker {
    private static EasyTracker instance;

    /**
     * No analytics.xml settings are read here, unlike the library's EasyTracker.
     */
    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public void activityStart(Activity activity) {
        send(MapBuilder.createAppView().set(Fields.SCREEN_NAME, activity.getClass().getName()).build());
    }

    public void activityStop(Activity activity) {
        send(MapBuilder.createEvent("Activity", "stop", activity.getClass().getName(), null).build());
    }
}
