// Stand-in for Google Play services' availability helper: the stand-in services are always there.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        // Always gives a dialog, even for SUCCESS, where the library returns null.
        return new AlertDialog.Builder(activity).setMessage("Google Play services error " + errorCode).create();
    }

    public static String getOpenSourceSoftwareLicenseInfo(Context context) {
        return "Google Play services stand-in: no third-party licences are bundled.";
    }
}
