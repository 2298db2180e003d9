/*
 * Relays a publish broadcast to PublishService by starting the service with an intent that copies
 * the received action and all its extras, so the service gets the same request data.
 */
package com.mibelor.app.publish;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mibelor.app.common.Log;

public class PublishReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(getClass().getSimpleName(), "Publish Intent received, delivering to PublishService");
        Intent publishIntent = new Intent(context, PublishService.class);
        publishIntent.putExtras(intent.getExtras());
        publishIntent.setAction(intent.getAction());
        context.startService(publishIntent);
    }
}
