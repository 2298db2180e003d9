/*
 * Keeps one shared instance that hands device locations to registered listeners and turns
 * coordinates into place names. The constructor registers a receiver for the location-delivered
 * broadcast. On each broadcast it reads getLocation() and posts the result to the listeners on the
 * main thread. Locking a position makes getLocation() and every later notification use the locked
 * location instead of the stored last one, until unlockPosition. Two static methods query the
 * Google Geocoding web service through the app's Volley queue and pass a text result, or fallback
 * text, to a callback. A separate map position and zoom are also kept for callers.
 */
package com.mibelor.app.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.model.LatLng;
import com.mibelor.app.App;
import com.mibelor.app.R;
import com.mibelor.app.common.Log;
import com.mibelor.app.common.YipiUtils;
import com.mibelor.app.common.interfaces.OnTaskCompletedListener;
import com.mibelor.app.datatypes.Position;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationController {

    /**
     * Copy-on-write lets listeners add or remove themselves while being notified: each loop runs
     * over a snapshot and throws no ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<LocationListener> locationListeners = new CopyOnWriteArrayList<LocationListener>();
    /**
     * Created once by getInstance and then reused.
     */
    private static LocationController locationController;
    /**
     * Returned by getLocation only while isLocked is true.
     */
    private Location locationLocked;
    /**
     * Map position and zoom set through setLockPosition; they have no effect on getLocation.
     */
    private LatLng lockPosition;
    private int zoom;
    private boolean hasLockCoords;
    /**
     * The context of the first getInstance call. The receiver is registered on it, and the last
     * location is read with it.
     */
    private Context context;
    private boolean isLocked = false;

    private LocationController(Context context) {
        this.context = context;

        BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    Log.i("LocationController", "LocationReceived, notifying listeners");
                    YipiUtils.writeExternalStoragePrivateFile(getClass(), "LocationReceived, notifying listeners", context);

                    // The intent carries no location. The receiver reads the one LocationReceiver
                    // stored just before broadcasting, or the locked one while the position is locked.
                    Location location = getLocation();
                    // notifyLocationChanged does nothing for a null location, so a broadcast that
                    // arrives before any location is stored notifies no one.
                    notifyLocationChanged(location);
                }
            }
        };

        IntentFilter mIntentFilter = new IntentFilter(LocationConstants.ACTION_LOCATION_DELIVERED);
        context.registerReceiver(mBroadcastReceiver, mIntentFilter);
    }

    /**
     * The first caller's context is kept; contexts passed later are ignored.
     */
    public static LocationController getInstance(Context context) {
        if (locationController == null) {
            locationController = new LocationController(context);
        }
        return locationController;
    }

    /**
     * Without a position the callback gets an empty string at once and no request is sent.
     */
    public static void getStringPosition(final Position myPosition, final Context context, final OnTaskCompletedListener setter) {
        if (myPosition == null) {
            setter.onTaskCompleted("");
            return;
        }
        LatLng position = new LatLng(myPosition.getLatitude(), myPosition.getLongitude());

        String url = "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + position.latitude + ","
                + position.longitude + "&sensor=true";

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        // A missing or null results field gives the cant_get_address text with the
                        // coordinates as floats. The over-limit status and any Volley error give
                        // the same text.
                        if (jsonObject == null || jsonObject.isNull("results")) {
                            setter.onTaskCompleted(context.getString(R.string.cant_get_address,
                                    (float) myPosition.getLatitude(), (float) myPosition.getLongitude()));
                            return;
                        }
                        String street = null,
                                streetNumb = null,
                                city = null,
                                governingDistrict = null,
                                country = null,
                                establishment = null;

                        try {
                            String status = jsonObject.getString("status");
                            if ("OVER_QUERY_LIMIT".equals(status)) {
                                String result = context.getString(R.string.cant_get_address,
                                        (float) myPosition.getLatitude(), (float) myPosition.getLongitude());
                                setter.onTaskCompleted(result);
                                return;
                            }
                            // Only the first result is read. An empty results array makes
                            // getJSONObject(0) throw; the catch then leaves every part null, and
                            // the fallbacks below give "NoPlace, NoCity".
                            JSONArray results = (JSONArray) jsonObject.get("results");
                            //get first element
                            JSONObject geocoder = results.getJSONObject(0);
                            JSONArray addressComponents = geocoder.getJSONArray("address_components");

                            for (int i = 0; i < addressComponents.length(); i++) {
                                JSONObject item = addressComponents.getJSONObject(i);
                                // getString returns the types array as compact JSON text, so most
                                // branches need the exact list in the same order, e.g.
                                // ["locality","political"]. A component with extra or reordered
                                // types matches none of them. Only establishment is found by
                                // substring.
                                String type = item.getString("types");
                                if ("[\"street_number\"]".equals(type)) {
                                    streetNumb = item.getString("short_name");
                                } else if ("[\"route\"]".equals(type)) {
                                    street = item.getString("short_name");
                                } else if ("[\"locality\",\"political\"]".equals(type)) {
                                    city = item.getString("short_name");
                                } else if (type.contains("establishment")) {
                                    establishment = item.getString("long_name");
                                } else if ("[\"administrative_area_level_1\",\"political\"]".equals(type)) {
                                    governingDistrict = item.getString("short_name");
                                } else if ("[\"country\",\"political\"]".equals(type)) {
                                    country = item.getString("long_name");
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Street falls back to the administrative_area_level_1 name, then to
                        // "NoPlace". City falls back to the country, then to "NoCity".
                        if (street == null || JSONObject.NULL.equals(street) || street.isEmpty()) {
                            if (governingDistrict != null && !governingDistrict.isEmpty()) {
                                street = governingDistrict;
                            } else {
                                street = "NoPlace";
                            }
                        }

                        if (city == null || JSONObject.NULL.equals(city) || city.isEmpty()) {
                            if (country != null && !country.isEmpty()) {
                                city = country;
                            } else {
                                city = "NoCity";
                            }
                        }

                        String namePos;

                        // An establishment wins over street and number. Route Main St, number 5
                        // and locality Town give "Main St, 5, Town", while an establishment Park
                        // in the same city gives "Park, Town".
                        if (establishment != null && !JSONObject.NULL.equals(establishment) && !establishment.isEmpty()) {
                            namePos = establishment + ", " + city;
                        } else if (streetNumb != null && !streetNumb.isEmpty()) {
                            namePos = street + ", " + streetNumb + ", " + city;
                        } else {
                            namePos = street + ", " + city;
                        }
                        setter.onTaskCompleted(namePos);
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                setter.onTaskCompleted(context.getString(R.string.cant_get_address,
                        (float) myPosition.getLatitude(), (float) myPosition.getLongitude()));
            }
        });
        App.getInstance().addToRequestQueue(request, LocationController.class.getSimpleName());
    }

    /**
     * Sends the same request as getStringPosition but keeps only the locality short name. A null
     * position gives "". Null JSON, no locality, a parse error or a Volley error give "NoCity".
     */
    public static void getCityFromPosition(final Position myPosition, final Context context, final OnTaskCompletedListener setter) {
        if (myPosition == null) {
            setter.onTaskCompleted("");
            return;
        }
        LatLng position = new LatLng(myPosition.getLatitude(), myPosition.getLongitude());

        String url = "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + position.latitude + ","
                + position.longitude + "&sensor=true";

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        if (jsonObject == null || jsonObject.isNull("results")) {
                            setter.onTaskCompleted("NoCity");
                            return;
                        }
                        String city = null;

                        try {
                            String status = jsonObject.getString("status");
                            // Unlike the other failures here, the over-limit status gives the
                            // cant_get_address text, not "NoCity".
                            if ("OVER_QUERY_LIMIT".equals(status)) {
                                String result = context.getString(R.string.cant_get_address,
                                        (float) myPosition.getLatitude(), (float) myPosition.getLongitude());
                                setter.onTaskCompleted(result);
                                return;
                            }
                            JSONArray results = (JSONArray) jsonObject.get("results");
                            //get first element
                            JSONObject geocoder = results.getJSONObject(0);
                            JSONArray addressComponents = geocoder.getJSONArray("address_components");

                            for (int i = 0; i < addressComponents.length(); i++) {
                                JSONObject item = addressComponents.getJSONObject(i);
                                String type = item.getString("types");
                                // Exact match, as in getStringPosition; if several components
                                // match, the last one wins.
                                if ("[\"locality\",\"political\"]".equals(type)) {
                                    city = item.getString("short_name");
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (city == null || JSONObject.NULL.equals(city) || city.isEmpty()) {
                            city = "NoCity";
                        }
                        setter.onTaskCompleted(city);
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                setter.onTaskCompleted("NoCity");
            }
        });
        App.getInstance().addToRequestQueue(request, LocationController.class.getSimpleName());
    }

    public Location getLocation() {
        // While locked this returns the locked location, even if it is null. Otherwise it returns
        // the location cached or stored by LocationHelper, or null if none was ever stored.
        return isLocked ? locationLocked : LocationHelper.getLastLocation(context);
    }

    public void addLocationChangedListener(LocationListener listener) {
        // Duplicates are allowed, so a listener added twice is notified twice; a remove deletes
        // one occurrence.
        locationListeners.add(listener);
    }

    public void deleteLocationChangedListener(LocationListener listener) {
        locationListeners.remove(listener);
    }

    public boolean hasLocationListenerSubscribed(LocationListener listener) {
        return locationListeners.contains(listener);
    }

    /**
     * Listeners run later on the main thread, even when this is called there, and all get the same
     * location object. Null entries are skipped.
     */
    public void notifyLocationChanged(final Location location) {
        if (location != null) {
            Log.i(getClass().getSimpleName(), "onLocationChange()");
            YipiUtils.writeExternalStoragePrivateFile(getClass(), "onLocationChange()", context);

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    for (LocationListener listener : locationListeners) {
                        if (listener != null) {
                            listener.onLocationChanged(location);
                        }
                    }
                }
            });


        } else {
            Log.i(getClass().getSimpleName(), "Location is null, nothing notified");
            YipiUtils.writeExternalStoragePrivateFile(getClass(), "Location is null, nothing notified", context);
        }
    }

    /**
     * Locking with null still sets the lock, so getLocation returns null and no listener is
     * notified until unlockPosition.
     */
    public void lockPosition(Location location) {
        locationLocked = location;
        isLocked = true;

        notifyLocationChanged(location);
    }

    public void unlockPosition() {
        isLocked = false;

        // Listeners get the last stored location, or nothing if none exists.
        notifyLocationChanged(LocationHelper.getLastLocation(context));
    }

    public boolean isLocked() {
        return isLocked;
    }

    public SupportMapFragmentExtended getFragment() {
        // The fragment is created and returned whatever the Play Services status is; the status is
        // only logged.
        SupportMapFragmentExtended map = SupportMapFragmentExtended.newInstance();

        // Get status
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

        // Showing status
        if (status == ConnectionResult.SUCCESS) // Google Play Services are available
        {
            Log.d(getClass().getSimpleName(), "Google Play Services OK");
        } else {
            if (status == ConnectionResult.SERVICE_MISSING) {
                Log.d(getClass().getSimpleName(), "Google Play Services unavailable");

            } else if (status == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
                Log.d(getClass().getSimpleName(), "Google Play Services must be updated");

            } else {
                Log.d(getClass().getSimpleName(), "Google Play Services invalid or disabled");
            }
        }
        return map;
    }

    /**
     * This is independent of lockPosition/isLocked. setLockCoords(false) clears only the flag and
     * keeps the stored position and zoom.
     */
    public void setLockPosition(LatLng myPosition, int zoom) {
        this.lockPosition = myPosition;
        this.zoom = zoom;
        hasLockCoords = true;
    }

    public LatLng getLockPosition() {
        return lockPosition;
    }

    public void setLockCoords(boolean value) {
        this.hasLockCoords = value;
    }

    public boolean hasLockCoords() {
        return hasLockCoords;
    }

    /**
     * Zero until setLockPosition has been called.
     */
    public int getZoom() {
        return zoom;
    }
}
