/*
 * Shows a description with a survey button; a tap logs an analytics event, hides the description
 * and loads a survey form page in an embedded WebView. While this fragment is shown, every options
 * menu item is hidden and disabled. The home button acts as a back press, and other item
 * selections go to the base class.
 */
package com.mibelor.app.routes;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.mibelor.app.R;
import com.mibelor.app.basecomponents.BaseFragment;

public class SurveyFragment extends BaseFragment {
	public static final String TAG = "SurveyFragment";

	private LinearLayout contentLayout;
	private WebView webLayout;
	private Button surveyButton;

	public static SurveyFragment newInstance(Bundle args) {
		SurveyFragment f= new SurveyFragment();
		// Null arguments are skipped, so the fragment then carries no arguments bundle at all.
		if (args != null) {
			f.setArguments(args);
		}
		
		return f;
	}
	
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		//we don't want menus here
		for (int i = 0; i < menu.size(); i++)
		{
			// Items are disabled as well as hidden, so they cannot be triggered while this
			// fragment is shown.
			menu.getItem(i).setEnabled(false).setVisible(false);
		}
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnVal = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up button behaves like Back and pops this screen through the activity;
                // returning true marks the item as handled.
                getActivity().onBackPressed();
                break;
            default:
                // Other items are left to the base class, whose return value is passed on.
                returnVal = super.onOptionsItemSelected(item);
                break;
        }
        return returnVal;
    }
	
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.fragment_survey, container, false);
		contentLayout = (LinearLayout) v.findViewById(R.id.content_desc);
		webLayout = (WebView) v.findViewById(R.id.survey_view);
		surveyButton =  (Button) v.findViewById(R.id.survey_button);
		
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		surveyButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Get the tracker
                EasyTracker tracker = EasyTracker.getInstance(getActivity());

                // Make an event
                tracker.send(MapBuilder.createEvent("ButtonClick",     // Event category (required)
                        "Routes",  // Event action (required)
                        "Take Survey",  // Event label
                        1L
                ).build());            // Event value
			
				// The description is removed from layout rather than hidden, so the WebView can
				// take its space.
				contentLayout.setVisibility(View.GONE);
				webLayout.setVisibility(View.VISIBLE);
				// JavaScript and a WebChromeClient are set before loadUrl, so they apply from the
				// first page load.
				webLayout.getSettings().setJavaScriptEnabled(true);
				webLayout.setWebChromeClient(new WebChromeClient());
				webLayout.loadUrl("http://docs.google.com/forms/d/YOUR_FORM_ID/viewform");
					
			}
		});
	}
	
	

}
