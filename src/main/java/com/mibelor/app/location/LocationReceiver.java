package com.mibelor.app.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.FusedLocationProviderApi;
import com.mibelor.app.common.Log;
import com.mibelor.app.common.YipiUtils;

/**
 * Recibe las ubicaciones para almacenarlas en las preferencias del sistema, luego se notifica a todos
 * los listener en LocationController
 */
public class LocationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only location update intents that carry a location are handled. Anything else is ignored.
        if (intent != null && intent.getAction().equals(LocationConstants.ACTION_LOCATION_UPDATED) && intent.hasExtra(FusedLocationProviderApi.KEY_LOCATION_CHANGED)) {
            Log.i(getClass().getSimpleName(), "Location intent received, delivering to LocationController");
            YipiUtils.writeExternalStoragePrivateFile(getClass(), "Location intent received, delivering to LocationController", context);

            Location location = intent.getParcelableExtra(FusedLocationProviderApi.KEY_LOCATION_CHANGED);
            // The location must be stored before the broadcast, because LocationController reads
            // it from LocationHelper rather than from an intent.
            LocationHelper.setLastLocation(context, location);

            Intent delivered = new Intent(LocationConstants.ACTION_LOCATION_DELIVERED);
            // Restricting the broadcast to this package keeps it inside the app.
            delivered.setPackage(context.getPackageName());
            context.sendBroadcast(delivered);
        }
    }
}
