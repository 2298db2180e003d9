// Stand-in for Google Play services' fused location provider: it hands the platform LocationManager's fixes to
// the PendingIntent under the extra that the real provider uses.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    public static final String KEY_LOCATION_CHANGED = "com.google.android.location.LOCATION";

    private final Map<PendingIntent, android.location.LocationListener> listeners =
            new HashMap<PendingIntent, android.location.LocationListener>();

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                        final PendingIntent callbackIntent) {
        final Context context = client.getContext();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        removeLocationUpdates(client, callbackIntent);
        android.location.LocationListener listener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                try {
                    callbackIntent.send(context, 0, new Intent().putExtra(KEY_LOCATION_CHANGED, location));
                } catch (PendingIntent.CanceledException e) {
                    listeners.remove(callbackIntent);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        listeners.put(callbackIntent, listener);
        for (String provider : manager.getProviders(true)) {
            // The request's interval and priority go unused here: each platform provider enabled
            // at this call is asked for fixes at the fastest interval and smallest displacement.
            manager.requestLocationUpdates(provider, request.getFastestInterval(),
                    request.getSmallestDisplacement(), listener, Looper.getMainLooper());
        }
        return new PendingResult<Status>(Status.SUCCESS);
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        android.location.LocationListener old = listeners.remove(callbackIntent);
        if (old != null) {
            ((LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(old);
        }
        return new PendingResult<Status>(Status.SUCCESS);
    }
}
