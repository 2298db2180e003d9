/*
 * A process-wide singleton that reads the server URL, a server variable and notification text from
 * the default shared preferences. Each getter returns "" while no context is held. The first
 * non-null context passed to getInstance is kept, and later ones are ignored.
 */
package com.mibelor.app.settings;

import android.content.Context;
import android.preference.PreferenceManager;

public class StagingController {

    private static StagingController instance = null;
    private static Context mContext = null;

    private boolean hasCustomVariables;

    public static StagingController getInstance(Context context) {
        if (instance == null) {
            instance = new StagingController();
            mContext = context;
        }

        // Covers a first call made with null: a later call with a real context fills it in.
        if(mContext == null && context != null)
            mContext = context;

        return instance;
    }

    private StagingController(){
            hasCustomVariables = false;
    }

    public String getURL(){
        return mContext != null? PreferenceManager.getDefaultSharedPreferences(mContext).getString("serverURL", ""):"";
    }

    public String getVersion(){
        return mContext != null? PreferenceManager.getDefaultSharedPreferences(mContext).getString("serverVariable", ""):"";
    }

    public String getNotifyText(){
        return mContext != null? PreferenceManager.getDefaultSharedPreferences(mContext).getString("notifyText", ""):"";
    }

    public boolean hasCustomVariables(){
        return hasCustomVariables;
    }
}
