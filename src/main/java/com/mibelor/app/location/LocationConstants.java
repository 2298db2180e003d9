package com.mibelor.app.location;

/**
 * Constantes para utilizar con la recepción de las ubicaciones y las preferencias de la ultima ubicacion obtenida por
 * el sistema
 */
public class LocationConstants {
    public static final String ACTION_LOCATION_UPDATED = "com.mibelor.app.location.LocationConstants.ACTION_LOCATION_UPDATED";

    /**
     * Request code of the PendingIntent for location updates. Reusing it lets a new request
     * replace the previous one.
     */
    public static final int BROADCAST_ID = 18759;

    public static final String LOCATION_PREFERENCES = "com.mibelor.preferences.location_preferences";
    public static final String KEY_LAST_POSITION = "com.mibelor.preferences.key_last_location";


    /**
     * Sent within the app after LocationReceiver has stored a location. LocationController listens
     * for it.
     */
    public static final String ACTION_LOCATION_DELIVERED = "com.mibelor.action.location_delivered";
}
