// Stand-in for Crashlytics 1.x (crash-report service, not served): uncaught exceptions are logged before the default handler runs.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public final class Crashlytics {
    private static boolean started;

    public static synchronized void start(Context context) {
        if (started) {
            return;
        }
        started = true;
        final Thread.UncaughtExceptionHandler next = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                Log.e("Crashlytics", "crash in " + thread.getName(), error);
                if (next != null) {
                    next.uncaughtException(thread, error);
                }
            }
        });
    }
}
