/*
 * Wakes the device to start SuperYipisService, holding a wake lock until the service passes the
 * same intent to completeWakefulIntent.
 */
package com.mibelor.app.superyipis;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class SuperYipisReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, SuperYipisService.class);
        startWakefulService(context, serviceIntent);
    }

}
