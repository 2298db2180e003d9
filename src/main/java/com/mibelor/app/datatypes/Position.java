/*
 * Models a point as a latitude and longitude Coordinate pair and ranks points by how far each lies
 * from the location held by LocationController. A point can be built from a Location, from raw
 * degrees or from ready Coordinate objects. A missing coordinate reads as 0 through the getters.
 * Two distance measures exist: a coarse one rebuilt from the grads, mins and secs parts, and a
 * finer one from scaled decimal values. compareTo picks between them depending on whether both
 * points share those parts.
 */
package com.mibelor.app.datatypes;

import android.content.Context;
import android.location.Location;

import com.mibelor.app.common.Log;
import com.mibelor.app.location.LocationController;

public class Position implements Comparable<Position> {

	private Coordinate latitude;
	
	private Coordinate longitude;
	
	private Context mContext;
	
	private final double meterFactor = 111194.92664455873;
	
	private final double cellgradsFactor = 0.0002967761299531811;
	
	/**
	 * Leaves both coordinates null, so the getters report 0 and distances treat the point as 0, 0.
	 */
	public Position(Context context) {
		mContext = context;
	}
	
	public Position(Location location, Context context) {
		this(context);
		
		// A null Location yields a point without coordinates rather than an exception.
		if (location != null) {
			this.latitude = new Coordinate(location.getLatitude(), Coordinate.CoordType.latitude);
		    this.longitude = new Coordinate(location.getLongitude(), Coordinate.CoordType.longitude);
		}
	}
	
	public Position(double latitude, double longitude, Context context) {
		this(context);
		
		this.latitude = new Coordinate(latitude, Coordinate.CoordType.latitude);
	    this.longitude = new Coordinate(longitude, Coordinate.CoordType.longitude);
	}
	
	public Position(Coordinate latitude, Coordinate longitude, Context context) {
		this(context);
		
		this.latitude = latitude;
		this.longitude = longitude;
	}
	
	
	/**
	 * Each of these direction methods returns a new Position with the same Context. It replaces
	 * the latitude, the longitude or both with the inc or dec of that Coordinate and leaves the
	 * other axis shared.
	 */
	private Position N() {
		return new Position(latitude.inc(), longitude, mContext);
	}
	
	private Position E() {
		return new Position(latitude, longitude.inc(), mContext);
	}
	
	private Position S() {
		return new Position(latitude.dec(), longitude, mContext);
	}
	
	private Position W() {
		return new Position(latitude, longitude.dec(), mContext);
	}
	
	private Position NE() {
		return new Position(latitude.inc(), longitude.inc(), mContext);
	}
	
	private Position SE() {
		return new Position(latitude.dec(), longitude.inc(), mContext);
	}
	
	private Position SW() {
		return new Position(latitude.dec(), longitude.dec(), mContext);
	}
	
	private Position NW() {
		return new Position(latitude.inc(), longitude.dec(), mContext);
	}
	
	
	@Override
	public String toString() {
		  
		// Characters alternate latitude, longitude, so the strings "ab" and "cd" give "acbd".
		// Indexing assumes both strings have the same length.
		char[] latCo = latitude.toString().toCharArray();
	      
		char[] lonCo = longitude.toString().toCharArray();
	      
		// interleave the characters of latitude and longitude
		char[] returnchar = new char[latCo.length + lonCo.length];
		for (int i = 0; i < returnchar.length; i++) {
			if (i % 2 == 0) {
			   returnchar[i] = latCo[i / 2];
			} else {
			   returnchar[i] = lonCo[i / 2];
			}
		}
		  
		return new String(returnchar);
	}
	
	/**
	 * Euclidean distance in degrees between the cell values. Cell latitudes 40.5 and 40.0 with
	 * equal longitudes give 0.5.
	 */
	public double cellDistanceTo(Position other) {
		final double x = getCellLatitude() - other.getCellLatitude();
		final double y = getCellLongitude() - other.getCellLongitude();
		
		return Math.sqrt(x * x + y * y);
	}
	
	/**
	 * Treats scaled decimal degrees as flat x and y. A latitude gap of 0.001 degrees with equal
	 * longitudes gives 100.
	 */
	public double distanceTo(Position other) {
		final double x = getLatitude() * 100000 - other.getLatitude() * 100000;
		final double y = getLongitude() * 100000 - other.getLongitude() * 100000;
		
		return Math.sqrt(x * x + y * y);
	}
	
	/**
	 * Counts how many cellgradsFactor steps fit into the cell distance, rounded to the nearest
	 * whole number. A distance of 2.4 steps gives 2.
	 */
	public long discreteCellDistanceTo(Position other) {
		return Math.round(cellDistanceTo(other) / cellgradsFactor);
	}
	
	/**
	 * Divides the scaled planar distance by the same cellgradsFactor before rounding.
	 */
	public long discreteDistanceTo(Position other) {
		return Math.round(distanceTo(other) / cellgradsFactor);
	}

	public double getLatitude() {
		return latitude != null ? latitude.getValue() : 0;
	}

	public double getLongitude() {
		return longitude != null ? longitude.getValue() : 0;
	}
	
	/**
	 * Rebuilds decimal degrees from the parts, so grads 40, mins 30 and secs 0 give 40.5.
	 */
	public double getCellLatitude() {
		return latitude != null ? latitude.grads + latitude.mins / 60.0 + latitude.secs / 3600.0 : 0;
	}

	public double getCellLongitude() {
		return longitude != null ? longitude.grads + longitude.mins / 60.0 + longitude.secs / 3600.0 : 0;
	}
	
	@Override
	public boolean equals(Object o) {
		// Equal distances from the current location are not enough: the positions must coincide.
		if (o instanceof Position) {
			// A zero distance needs both the scaled latitude and the scaled longitude to match, so
			// two points without coordinates compare equal.
			return distanceTo((Position) o) == 0;
		} else {
			return super.equals(o);
		}
	}

	@Override
	public int compareTo(Position another) {
		
		if (another != null) {
			
			// When another is null or no controller is returned, the method falls through to -1,
			// so that argument sorts after this point.
			LocationController lcontroller = LocationController.getInstance(mContext);
			
			if (lcontroller != null) {
			
				// If the controller has no location, center has null coordinates and both
				// distances are measured from 0, 0.
				Position center = new Position(lcontroller.getLocation(), mContext);
				
				// Same grads, mins and secs on both axes put both points in one cell, where only
				// the finer distanceTo can separate them. Otherwise the coarse cell distance
				// decides. Both points must have coordinates here.
				if (another.latitude.grads == latitude.grads
						&& another.latitude.mins == latitude.mins
						&& another.latitude.secs == latitude.secs
						
						&& another.longitude.grads == longitude.grads
						&& another.longitude.mins == longitude.mins
						&& another.longitude.secs == longitude.secs) {
					return (Double.compare(center.distanceTo(this), center.distanceTo(another)));
				} else {
					return (Double.compare(center.cellDistanceTo(this), center.cellDistanceTo(another)));
				}
			} else {
				Log.d(this.getClass().getSimpleName(), "LocationController is null");
			}
		}
		
		
		
		return -1;
	}
	
	/**
	 * Ranks by Android's Location.distanceTo, in meters from the current fix, instead of by the
	 * planar measures above.
	 */
	public int compareTo(Position another, boolean limitWithGpsFix) {
		
		if (another == null) {
			return -1;
		} else {
			
			LocationController lcontroller = LocationController.getInstance(mContext);
			Location location = lcontroller.getLocation();
			
			if (location != null) {
				Location thisLocation = new Location("here");
				Location thatLocation = new Location("other");
			
				thisLocation.setLatitude(latitude.getValue());
				thisLocation.setLongitude(longitude.getValue());
			
				thatLocation.setLatitude(another.latitude.getValue());
				thatLocation.setLongitude(another.longitude.getValue());
			
				float thisDistance = thisLocation.distanceTo(location);
				float thatDistance = thatLocation.distanceTo(location);
			
				// distances closer than 5 meters count as equal
				if (Math.abs(thisDistance - thatDistance) < 5) {
					return 0;
				} else {
					return Float.compare(thisDistance, thatDistance);
				}
			} else {
				// Without a fix, every pair ranks as equal.
				return 0;
			}
		}
	}
	
}
