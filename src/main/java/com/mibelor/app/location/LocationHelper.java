/*
 * Stores the most recent device location as JSON in private preferences and also keeps it in a
 * static field, so reads after the first come from memory. setLastLocation writes both;
 * getLastLocation reads the preferences only while the field is null.
 */
package com.mibelor.app.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;

import java.lang.reflect.Type;

/**
 * Helper para guardar y obtener la ubicación más reciente del dispositivo en las preferencias del
 * sistema
 */
public class LocationHelper {

    /**
     * Process-wide cache, set on every save and on the first successful load.
     */
    private static Location location = null;
    private static SharedPreferences prefs = null;

    private static SharedPreferences getPrefs(Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(LocationConstants.LOCATION_PREFERENCES, Context.MODE_PRIVATE);
        }

        return prefs;
    }

    public static Location getLastLocation(Context context) {
        if (location == null) {
            String prefLocation = getPrefs(context).getString(LocationConstants.KEY_LAST_POSITION, null);
            if (prefLocation != null) {
                // Location has no no-argument constructor, so the creator supplies an instance for
                // Gson to fill.
                Gson gson = new GsonBuilder().registerTypeAdapter(Location.class, new LocationInstanceCreator()).create();
                location = gson.fromJson(prefLocation, Location.class);
            }
        }
        return location;
    }

    public static void setLastLocation(Context context, Location lastLocation) {
        Gson gson = new Gson();
        String json = gson.toJson(lastLocation);

        // commit writes synchronously, so the stored value exists before the cache is updated.
        getPrefs(context).edit().putString(LocationConstants.KEY_LAST_POSITION, json).commit();
        location = lastLocation;
    }

    static class LocationInstanceCreator implements InstanceCreator<Location> {
        @Override
        public Location createInstance(Type type) {
            return new Location("GsonProvider");
        }
    }
}
