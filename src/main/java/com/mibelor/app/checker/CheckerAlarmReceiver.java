package com.mibelor.app.checker;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.mibelor.app.common.Log;

/**
 * The Class CheckerAlarmReceiver that receives scheduled Alarms from the OS.
 */
public class CheckerAlarmReceiver extends WakefulBroadcastReceiver {

	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		Log.i(getClass().getSimpleName(), "Received Check Service wake intent");

		// startWakefulService holds a partial wake lock until CheckerService passes this same
		// intent to completeWakefulIntent in setNextCheck.
		Intent checkService = new Intent(context, CheckerService.class);

		// Maintain  a partial wake lock and pass in the intent
		startWakefulService(context, checkService);
	}
}
