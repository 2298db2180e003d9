/*
 * Relays edit-profile broadcasts to EditProfileService by copying the broadcast's extras and
 * action into a service intent. Intents without extras are logged but do not start the service.
 */
package com.mibelor.app.edit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mibelor.app.common.Log;

public class EditProfileReceiver extends BroadcastReceiver {
	  public void onReceive(Context context, Intent intent) {
	    
		Log.i(getClass().getSimpleName(), "Edit profile Intent received, delivering to EditProfileService");
		
		Intent serviceIntent = new Intent(context, EditProfileService.class);
	    if(intent != null && intent.getExtras() != null) {
	    	serviceIntent.putExtras(intent.getExtras());
		    serviceIntent.setAction(intent.getAction());
		    context.startService(serviceIntent);
	    }
	  }
}
