/*
 * Activity base that receives updates from LocationController while resumed, keeps the latest
 * non-null fix and forwards it to child listeners. onStart creates the controller and a new, empty
 * child list, so children must register after onStart, and every restart drops those registered
 * before it. onResume subscribes this activity and onPause unsubscribes it.
 */
package com.mibelor.app.basecomponents;

import android.location.Location;

import com.google.android.gms.location.LocationListener;
import com.mibelor.app.location.LocationController;

import java.util.LinkedList;

public class BaseLocationActivity extends BaseActivity implements LocationListener {

    protected static LocationController locationController;
    private Location mLocation;
    private LinkedList<LocationListener> locationListeners;

    @Override
    protected void onStart() {
        super.onStart();
        locationController = LocationController.getInstance(this);//builds the controller
        locationListeners = new LinkedList<LocationListener>();
        // The cached fix starts from the controller's last known location.
        mLocation = locationController.getLocation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        locationController.addLocationChangedListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        locationController.deleteLocationChangedListener(this);
    }

    public boolean addChildLocationListener(LocationListener listener) {
        return locationListeners.add(listener);
    }

    public boolean removeChildLocationListener(LocationListener listener) {
        return locationListeners.remove(listener);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Null updates are ignored, so children never receive null.
        if (location != null) {
            mLocation = location;
            for (LocationListener listener : locationListeners) {
                listener.onLocationChanged(mLocation);
            }
        }
    }
}
