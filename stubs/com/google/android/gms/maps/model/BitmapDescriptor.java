// Stand-in for the Maps API's BitmapDescriptor: the drawable resource of a marker icon.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * The Maps API's descriptor has no such getter.
     */
    public int getResourceId() {
        return resourceId;
    }
}
