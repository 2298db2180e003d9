/*
 * Builds the about and legal settings list from the about preference XML and routes each item
 * click through one shared PreferenceListener, which dispatches on the preference key. When the
 * hosting activity's intent carries "fromRegister", only the "legal" sub-screen is shown.
 * Otherwise the full list is used, and the debug item is removed unless the "isDebugEnabled"
 * preference is true. Legal items open AboutActivity with a numeric "type" extra that selects its
 * screen, and every action first sends an analytics event.
 */
package com.mibelor.app.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.mibelor.app.R;
import com.mibelor.app.privatemail.PrivateYipisActivity;
import com.mibelor.app.profile.controllers.ProfileController;

public class AboutFragment extends PreferenceFragment{
    /**
     * These keys must match those in the about preference XML, since PreferenceListener compares
     * them against the clicked item's key.
     */
    private static final String PREF_TERMS = "terms";
    private static final String PREF_PRIV = "privacy";
    private static final String PREF_COOK = "cookies";
    private static final String PREF_MORE = "additional";
    private static final String PREF_FEED = "feedback";
    private static final String PREF_ABOUT = "about";
    private static final String PREF_TUTO = "show_tutorial_again";
    private static final String PREF_DEBUG = "debug_screen";
    private static final String PREF_RECOMMEND = "recommend_app";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences must be inflated first, or every findPreference call below returns null
        // and nothing gets wired.
        addPreferencesFromResource(R.xml.about);
        EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
        easyTracker.set("&cd", this.getClass().getSimpleName());
        easyTracker.send(MapBuilder.createAppView().build());
        
        PreferenceManager prefManager = getPreferenceManager();
        PreferenceScreen mainScreen;
        PreferenceListener listener = new PreferenceListener();
        
        if (prefManager != null) {
            if (getActivity() != null &&
                    getActivity().getIntent().hasExtra("fromRegister")) {
                 // Coming from registration, the root is replaced by the legal sub-screen, so the
                 // feedback, about and debug items are neither shown nor wired.
                 mainScreen =  (PreferenceScreen)prefManager.
                                 findPreference("legal");
                setPreferenceScreen(mainScreen);
            } else {
                // Here mainScreen is only looked up as the parent to remove the debug item from;
                // the displayed root stays the whole inflated hierarchy.
                mainScreen =  (PreferenceScreen)prefManager.
                        findPreference("pref_key_about");
                Preference p1;
                p1 = prefManager.findPreference(PREF_FEED);
                if (p1 != null) {
                    p1.setOnPreferenceClickListener(listener);
                }
                p1 = prefManager.findPreference(PREF_ABOUT);
                if (p1 != null) {
                    p1.setOnPreferenceClickListener(listener);
                }
                boolean isDebug =PreferenceManager.
                        getDefaultSharedPreferences(getActivity()).
                        getBoolean("isDebugEnabled", false);
                p1 = prefManager.findPreference(PREF_DEBUG);
                // The item is removed only when the flag is false and both the item and its parent
                // were found; in every other case a found item gets the listener.
                if (!isDebug && p1 != null && mainScreen != null) {
                    mainScreen.removePreference(p1);
                } else {
                    if (p1 != null) {
                        p1.setOnPreferenceClickListener(listener);
                    }
                } 
            }
            // The legal, tutorial and recommend items are wired in both branches; the null checks
            // skip any item missing from the current hierarchy.
            Preference p2;
            p2 = prefManager.findPreference(PREF_TERMS);
            if (p2 != null) {
                p2.setOnPreferenceClickListener(listener);
            }
            p2 = prefManager.findPreference(PREF_PRIV);
            if (p2 != null) {
                p2.setOnPreferenceClickListener(listener);
            }
            p2 = prefManager.findPreference(PREF_COOK);
            if (p2 != null) {
                p2.setOnPreferenceClickListener(listener);
            }
            p2 = prefManager.findPreference(PREF_MORE);
            if (p2 != null) {
                p2.setOnPreferenceClickListener(listener);
            }
            p2 = prefManager.findPreference(PREF_TUTO);
            if (p2 != null) {
                p2.setOnPreferenceClickListener(listener);
            }
            p2 = prefManager.findPreference(PREF_RECOMMEND);
            if (p2 != null) {
                p2.setOnPreferenceClickListener(listener);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeats the debug check on every resume outside the registration flow, so a flag cleared
        // while the fragment was in the background removes the item.
        if (getActivity() != null &&
                !getActivity().getIntent().hasExtra("fromRegister")) {
            PreferenceManager prefManager = getPreferenceManager();
            if (prefManager != null) {
                PreferenceScreen mainScreen = (PreferenceScreen) prefManager.
                        findPreference("pref_key_about");
                boolean isDebug = PreferenceManager.
                        getDefaultSharedPreferences(getActivity()).
                        getBoolean("isDebugEnabled", false);
                Preference p =  prefManager.
                        findPreference(PREF_DEBUG);
                if (!isDebug && p != null && mainScreen != null) {
                    mainScreen.removePreference(p);
                } else {
                    if (p != null) {
                        p.setOnPreferenceClickListener(new PreferenceListener());
                    }
                }
            }
        }

    }

    private void debugClick() {
        // Each handler sends a ButtonClick event with action About, its own label and value 1
        // before doing its work.
        EasyTracker.getInstance(getActivity()).
                send(MapBuilder.createEvent("ButtonClick",     // Event category (required)
                        "About",  // Event action (required)
                        "DebugMenuClick",   // Event label
                        1L)            // Event value
                        .build());
        Intent myIntent = new Intent(getActivity(), 
                DebugMenuActivity.class);
        startActivity(myIntent);
    }
    
    private void feedbackClick() {
        EasyTracker.getInstance(getActivity()).
                send(MapBuilder.createEvent("ButtonClick",     // Event category (required)
                        "About",  // Event action (required)
                        "FeedbackClick",   // Event label
                        1L)            // Event value
                        .build());


        // Logged-in users get the in-app private message screen; everyone else gets an email
        // chooser with the feedback address and a fixed subject.
        if (getActivity() != null) {
            if (ProfileController.getInstance(getActivity()).isLogged()) {
                Intent myIntent = new Intent(getActivity(), 
                                PrivateYipisActivity.class);
                startActivity(myIntent);
            } else {
                Intent myIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", "feedback@sampleapp.example", null));
                myIntent.putExtra(Intent.EXTRA_SUBJECT, "SAMPLEAPP Feedback");
                startActivity(Intent.createChooser(myIntent, "Send email..."));
            }
        }
    }
    
    private void aboutClick() {
        EasyTracker.getInstance(getActivity()).
                send(MapBuilder.createEvent("ButtonClick",     // Event category (required)
                        "About",  // Event action (required)
                        "AboutClick",   // Event label
                        1L)            // Event value
                        .build());
        // Started without a "type" extra, AboutActivity keeps its default type 5 and shows the
        // about screen, where the version-tap counter is active.
        Intent myIntent = new Intent(getActivity(), 
                           AboutActivity.class);
        startActivity(myIntent);
    }
     
    private void legalTextsClick(int screen) {
        EasyTracker.getInstance(getActivity()).
                send(MapBuilder.createEvent("ButtonClick",     // Event category (required)
                        "About",  // Event action (required)
                        "LegalTextClick",   // Event label
                        1L)            // Event value
                        .build());
        Intent termsIntent = new Intent(getActivity(), 
                          AboutActivity.class);
        // The number selects AboutActivity's screen: 0 terms, 1 privacy, 2 cookies and 3 license
        // text, as mapped in PreferenceListener.
        termsIntent.putExtra("type", screen);
        startActivity(termsIntent);

    }

    private void tutorialClick() {
        EasyTracker.getInstance(getActivity()).
                send(MapBuilder.createEvent("ButtonClick",     // Event category (required)
                        "About",  // Event action (required)
                        "ReWatchTutorialtClick",   // Event label
                        1L)            // Event value
                        .build());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            // Removing the three watched flags makes each tutorial show again; commit writes
            // synchronously, so the flags are gone before the activity finishes.
            editor.remove("placeline_tutorial_watched");
            editor.remove("yipers_tutorial_watched");
            editor.remove("inspiration_tutorial_watched");
            editor.commit();
            if (getActivity() != null) {
                getActivity().finish();
            }
        }


    }

    private void recommendClick() {
        EasyTracker.getInstance(getActivity()).
                send(MapBuilder.createEvent("ButtonClick",     // Event category (required)
                        "About",  // Event action (required)
                        "RecommendAppClick",   // Event label
                        1L)            // Event value
                        .build());
        String text = getString(R.string.recommend_text);
        // A plain-text share intent is started directly, without a chooser.
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(sharingIntent);
    }


    private class PreferenceListener implements Preference.OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            String keyId = preference.getKey();
            // True marks the click as handled; false lets Android's default preference handling
            // run, which happens for unknown keys and for the recommend item.
            boolean result = true;
            if (PREF_ABOUT.equals(keyId)) {
                aboutClick();
            } else if (PREF_FEED.equals(keyId)) {
                feedbackClick();
            } else if (PREF_TERMS.equals(keyId)) {
                legalTextsClick(0);
            } else if (PREF_PRIV.equals(keyId)) {
                legalTextsClick(1);
            } else if (PREF_COOK.equals(keyId)) {
                legalTextsClick(2);
            } else if (PREF_MORE.equals(keyId)) {
                legalTextsClick(3);
            } else if (PREF_DEBUG.equals(keyId)) {
                debugClick();
            } else if (PREF_TUTO.equals(keyId)) {
                tutorialClick();
            } else if (PREF_RECOMMEND.equals(keyId)) {
                recommendClick();
                result = false;
            } else {
                result = false;
            }

            return result;
        }

    }
    
   
}
