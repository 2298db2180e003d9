package com.mibelor.app.common.interfaces;

import com.google.android.gms.maps.model.LatLng;
import com.mibelor.app.datatypes.Position;

/**
 * An object able to be located on map
 */
public interface Positionable {
    /**
     * set position of object
     */
    public void setPosition(Position position);

    /**
     * return position of object
     */
    public LatLng getPosition();
}
