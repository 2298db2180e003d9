/*
 * Shows one of five information screens in a single activity: three legal pages loaded in a
 * WebView, an open-source license text, or the app's about card with its version. onResume reads
 * the "type" extra and calls setContent. setContent first toggles between the WebView and the
 * scroll view through switchTextToWeb, then calls the matching screen setter. Because onNewIntent
 * stores each new intent, a reused activity shows the newly requested screen. On the about screen,
 * repeated taps on the version label open the debug menu.
 */
package com.mibelor.app.settings;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.mibelor.app.R;
import com.mibelor.app.basecomponents.BaseActivity;

public class AboutActivity extends BaseActivity {

	
	private TextView AboutText;
	private WebView webView;
	private ScrollView scrollView;
	private LinearLayout infoLayout;
	private StagingController stgController;
	private TextView version;
	private String versionName = "";
	/**
	 * Screen type taken from the "type" extra; 5 is the about screen and is kept when the intent
	 * has no extras. The debug tap counter only works for exactly 5, although setContent shows the
	 * about screen for any value outside 0 to 3.
	 */
	private int infoType = 5;
	/**
	 * Counts version-label taps; it is only reset when the debug menu opens, so taps add up across
	 * resumes.
	 */
	private int counter = 0;
	private static final String WEB = "web";
	private static final String TEXT = "text";
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		
 		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.set("&cd", this.getClass().getSimpleName());
		easyTracker.send(MapBuilder.createAppView().build());	
		
		AboutText =  (TextView)findViewById(R.id.AboutText);
		
		webView = (WebView)findViewById(R.id.infoView);
		scrollView = (ScrollView)findViewById(R.id.InfoScrollView);
		infoLayout = (LinearLayout)findViewById(R.id.info_layout);
		stgController = StagingController.getInstance(this);
		version = (TextView)findViewById(R.id.version);
		Button rate_button = (Button)findViewById(R.id.rate_button);
		
		boolean samsung = false;
		if (samsung) {
			rate_button.setVisibility(Button.GONE);
		} else {
			// Tries the store app's market scheme first; if no activity can handle it, the same
			// package page is opened through the web store address instead.
			rate_button.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                    }
                }
            });

		}
		version.setOnClickListener(new OnAboutTextClickListener());

	}

	@Override
	protected void onStart() {
		super.onStart();
	    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent lets onResume, which runs after this, read the new "type"
		// extra instead of the one the activity was first started with.
		setIntent(intent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// If extras exist but have no "type" key, getInt returns 0 and the terms page is
			// shown.
			infoType = extras.getInt("type");
		}
		setContent(infoType);
		// Runs after setContent so that, on the about screen, the custom-variable notice replaces
		// the text setContent left; both the staging controller check and the "setted" preference
		// must be true.
		if (infoType == 5 
				&& stgController.hasCustomVariables()) {
			if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("setted", false)) {
				AboutText.setText("Custom Variables setted: \n Version: " + stgController.getVersion() + "\n NotifyText: " + stgController.getNotifyText());
				AboutText.setTextColor(getResources().getColor(R.color.AlertColor));
			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

    
	
	private void setContent(int type) {
		switch(type) {
			case 0:
				switchTextToWeb(AboutActivity.WEB);
				setTermsScreen();
				break;
			case 1:
				switchTextToWeb(AboutActivity.WEB);
				setPrivacyScreen();
				break;
			case 2:
				switchTextToWeb(AboutActivity.WEB);
				setCookiesScreen();
				break;
			case 3:
				switchTextToWeb(AboutActivity.TEXT);
				setAdditionalScreen();
				break;
			default :
				switchTextToWeb(AboutActivity.TEXT);
				setAboutScreen();
				break;
		}

	}

	private void switchTextToWeb(String mode){
		// Text mode clears the previous text and background so that a screen setting only some of
		// them does not inherit the license card; a mode that is neither constant changes nothing.
		if (mode.equals(AboutActivity.TEXT)) {
			webView.setVisibility(View.GONE);
			AboutText.setText(null);
			AboutText.setBackgroundResource(0);
			scrollView.setVisibility(View.VISIBLE);
		} else if (mode.equals(AboutActivity.WEB)){
			scrollView.setVisibility(View.GONE);
			webView.setVisibility(View.VISIBLE);
		}
		
	}
	
	private void setAboutScreen() {
		infoLayout.setVisibility(View.VISIBLE);
		try {
		    if (getPackageManager() != null) {
                // If the package lookup fails, versionName keeps its previous value, initially
                // empty, and the label shows only the version prefix.
                versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            }
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		version.setText(getString(R.string.version) + " " + versionName);
		// Padding is reset to zero because the additional screen puts 8 dp padding on these same
		// views, and a reused activity keeps it.
		scrollView.setPadding(0, 0, 0, 0);
		AboutText.setPadding(0, 0, 0, 0);
		if (getActionBar() != null) {
            getActionBar().setTitle("SAMPLEAPP v" + versionName);
        }
    }
	
	private void setTermsScreen() {
       
		if (getActionBar() != null) {
            getActionBar().setTitle(R.string.conditions);
        }
		webView.loadUrl("http://sampleapp.example/terms");

	}
	
	private void setPrivacyScreen() {
		
		if (getActionBar() != null) {
            getActionBar().setTitle(R.string.info_privacy);
        }
		webView.loadUrl("http://sampleapp.example/privacy");
	}
	
	private void setCookiesScreen() {
        if (getActionBar() != null) {
            getActionBar().setTitle(R.string.info_cookies);
        }
		webView.loadUrl("http://sampleapp.example/cookies");
	}
	
	private void setAdditionalScreen() {
		infoLayout.setVisibility(View.GONE);
		if (getActionBar() != null) {
            getActionBar().setTitle(R.string.info_additional);
        }
		// At density 2.0, for example, GetPixelFromDips(8) gives 8 * 2.0 + 0.5 = 16.5, truncated
		// to 16 pixels.
		int padding = GetPixelFromDips(8);
		scrollView.setPadding(padding, padding, padding, padding);
		AboutText.setPadding(padding, padding, padding, padding);
		AboutText.setBackgroundResource(R.drawable.whitecard);
		// The license text comes from Google Play services and sits on the white card background,
		// which switchTextToWeb clears when another text screen is shown.
		AboutText.setText(GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(this));
	}
	
	
	
	// This method converts dp unit to equivalent pixels, depending on device density. 
	private int GetPixelFromDips(float pixels) {
	    // Get the screen's density scale
	    final float scale = getResources().getDisplayMetrics().density;
	    // Convert the dps to pixels, based on density scale
	    return (int) (pixels * scale + 0.5f);
	}
	

	// Opens the debug menu after repeated taps on the version text of the about screen
	private class OnAboutTextClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (infoType == 5) {
				// The first eleven taps raise counter from 0 to 11; the twelfth sees 11, resets it
				// and opens the debug menu, so the next opening needs twelve more taps.
				if (counter >= 11) {
					counter = 0;
					Intent intent = new Intent(AboutActivity.this, DebugMenuActivity.class);
					startActivity(intent);
				} else {
					counter++;
				}
				
			}
			
		}
		
	}
}
