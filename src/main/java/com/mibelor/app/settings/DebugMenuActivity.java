/*
 * Calls the base onCreate first, then inflates the debug layout; nothing else happens here.
 */
package com.mibelor.app.settings;

import android.os.Bundle;

import com.mibelor.app.R;
import com.mibelor.app.basecomponents.BaseActivity;

/**
 * Shows activity_debug, whose DebugMenuFragment picks the server and API version.
 */
public class DebugMenuActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_debug);
	}
}
