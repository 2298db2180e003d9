/*
 * Calls the base onCreate first, so everything BaseActivity prepares exists before the reset
 * layout is inflated.
 */
package com.mibelor.app.profile.activity;

import android.os.Bundle;

import com.mibelor.app.R;
import com.mibelor.app.basecomponents.BaseActivity;

/**
 * Shows activity_reset, whose fragment does the work, and adds nothing beyond what BaseActivity sets up.
 */
public class ResetActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset);
	}
}
