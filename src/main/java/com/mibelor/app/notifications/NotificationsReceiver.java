/*
 * Forwards each broadcast it receives to NotificationsIntentService with the same action and
 * extras. It starts the service as a wakeful service, which holds a wake lock until the service
 * calls completeWakefulIntent with that intent.
 */
package com.mibelor.app.notifications;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class NotificationsReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(context, NotificationsIntentService.class);
		if (intent.getAction() != null){
			service.setAction(intent.getAction());
		}
		if (intent.getExtras() != null){
			service.putExtras(intent.getExtras());
		}
		startWakefulService(context, service);
	}

}
