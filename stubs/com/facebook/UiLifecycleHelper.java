// Stand-in for the Facebook SDK 3 UiLifecycleHelper: while its host lives, its callback hears session changes.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {
    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (callback != null) {
            Session.addCallback(callback);
        }
    }

    public void onResume() {
        onCreate(null);
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Empty here; the SDK's helper hands the login result to the active session.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onDestroy() {
        Session.removeCallback(callback);
    }
}
