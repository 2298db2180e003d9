/*
 * Shows the notifications screen by inflating the activity_notif layout after BaseActivity's own
 * setup has run.
 */
package com.mibelor.app.notifications;

import android.os.Bundle;

import com.mibelor.app.R;
import com.mibelor.app.basecomponents.BaseActivity;

public class NotificationsActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notif);	
	}
}
