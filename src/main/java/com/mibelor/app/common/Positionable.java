/*
 * Lets an object report its map coordinates and take a new Position.
 */
package com.mibelor.app.common;

import com.google.android.gms.maps.model.LatLng;
import com.mibelor.app.datatypes.Position;

public interface Positionable {

	LatLng getPosition();

	void setPosition(Position p);

}
