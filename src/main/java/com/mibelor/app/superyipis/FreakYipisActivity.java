/*
 * Shows ClosestSuperYipisFragment with the freak_yipis flag set, under the title taken from the
 * launching intent.
 */
package com.mibelor.app.superyipis;

import android.os.Bundle;

import com.mibelor.app.R;
import com.mibelor.app.basecomponents.BaseActivity;

/**
 * Opened from a freak yipis notification: shows ClosestSuperYipisFragment in freak mode, titled
 * with the notification's "title" extra.
 */
public class FreakYipisActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_freak_yipis);
		setTitle(getIntent().getStringExtra("title"));
		// Only on a fresh start; after recreation the fragment manager already restores the
		// fragment, and adding it again would stack a second copy.
		if (savedInstanceState == null) {
			Bundle args = new Bundle();
			args.putBoolean("freak_yipis", true);
			getFragmentManager().beginTransaction()
					.add(R.id.container, ClosestSuperYipisFragment.newInstance(args)).commit();
		}
	}
}
