/*
 * Shows the user's position on a Google map as one custom marker, and lets a tap on the map lock a
 * chosen position in the shared LocationController. Placement starts in onCreateView through
 * setData. setData uses pending lock coordinates if the controller has them, otherwise the current
 * fix; with neither, it registers this fragment as a location listener whose first update triggers
 * refresh. A tap locks the position, recentres the camera, tells the host activity through
 * Callbacks and sends a check request, while refresh undoes the lock. A locked position survives
 * recreation through the saved instance state.
 */
package com.mibelor.app.location;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mibelor.app.App;
import com.mibelor.app.R;
import com.mibelor.app.basecomponents.BaseActivity;
import com.mibelor.app.common.Log;
import com.mibelor.app.common.YipiUtils;
import com.mibelor.app.common.interfaces.ErrorListenerId;
import com.mibelor.app.common.interfaces.ListenerId;
import com.mibelor.app.common.interfaces.OnTaskCompletedListener;
import com.mibelor.app.datatypes.Position;
import com.mibelor.app.datatypes.UserSessionInfo;
import com.mibelor.app.networkwrappers.GsonRequest;
import com.mibelor.app.networkwrappers.YipiWrapper;
import com.mibelor.app.profile.controllers.ProfileController;

import java.util.Date;

public class SupportMapFragmentExtended extends MapFragment implements LocationListener
{
    public static final String TAG = SupportMapFragmentExtended.class.getSimpleName();
    /**
     * Zoom used whenever the camera is centred on one point, here and in setBounds. It is static,
     * so every instance shares it, and it keeps the last value set by setData: 16, or the
     * controller's zoom for lock coordinates.
     */
    private static float initZoom = 16;
    /**
     * Padding in pixels passed to newLatLngBounds in setBounds.
     */
    protected static final int BOUNDS_PADDING = 100;
    protected LocationController locationController;
    protected Marker nearYipiMarker = null;
    private GoogleMap map;
    /**
     * The single marker for the shown or locked position; setYipietoMarker removes the previous
     * one before it adds a new one.
     */
    private Marker yipietoMarker = null;
    /**
     * Stays null if the host activity does not implement Callbacks, and each use checks for null.
     */
    private Callbacks mCallback = null;

    public static SupportMapFragmentExtended newInstance()
    {
        return new SupportMapFragmentExtended();
    }

    /**
     * Implemented by the host activity; onMapClicked gets true after a tap locks a position and
     * false after refresh unlocks it.
     */
    public interface Callbacks
    {
        public void onMapClicked(boolean isLocked);
    }

    @Override public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            mCallback = (Callbacks) activity;
        }
        catch (ClassCastException e)
        {
            // A host without Callbacks is only logged, and the fragment goes on without click
            // notifications.
            Log.e(activity.toString(), " cannot be cast to SupportMapFragmentExtended callbacks");
        }

    }

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Needed so that onPrepareOptionsMenu and onOptionsItemSelected are called for the refresh
        // action.
        setHasOptionsMenu(true);
    }

    @Override public void onResume()
    {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // The controller must be set before setData, which reads it here and again in
        // onViewCreated.
        locationController = LocationController.getInstance(getActivity());
        // getMap can still return null here; setClickListener and setYipietoMarker fetch it again
        // when it is null.
        map = getMap();

        setData();
        return v;
    }

    @Override public void onViewCreated(View view, final Bundle savedInstanceState)
    {

        super.onViewCreated(view, savedInstanceState);
        // When view is created, init map interface
        if (map != null)
        {
            setClickListener();
            // After recreation with a locked position, the location saved by onSaveInstanceState
            // is shown instead of the current fix.
            if (savedInstanceState != null && savedInstanceState.containsKey("locked"))
            {
                Location location = savedInstanceState.getParcelable("location");
                savedInstanceState.remove("locked");
                savedInstanceState.remove("location");
                setPins(location);
            }
            else
            {
                setData();
            }
        }
        else
        {
            // With no map yet, setClickListener fetches the map itself before setData places the
            // marker.
            setClickListener();
            map = getMap();

            setData();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        for (int i = 1; i < menu.size(); i++)
        {
            MenuItem item = menu.getItem(i);
            switch (item.getItemId())
            {
                // Keeps the refresh action enabled and always shown in the action bar.
                case R.id.action_refresh:
                    item.setEnabled(true);
                    item.setVisible(true);
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    break;
            }
        }
    }

    @Override public void onStop()
    {
        // Cancels the check requests queued by mapClick, which carry the same class-name tag.
        App.getInstance().cancelPendingRequests(getClass().getSimpleName());
        super.onStop();
    }

    @Override public void onSaveInstanceState(Bundle outState)
    {
        // Only a locked position is saved; onViewCreated looks for the locked key to restore it.
        if (locationController.isLocked())
        {
            outState.putBoolean("locked", true);
            outState.putParcelable("location", locationController.getLocation());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.action_refresh:
                refresh();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Chooses the position to show. Pending lock coordinates come first: the flag is cleared so
     * they are used once, the controller is locked to a Location built from them with the current
     * time, and the controller's zoom is taken. Otherwise the current fix is shown at zoom 16; if
     * there is no fix, or it cannot be read, this fragment subscribes for updates and setPins
     * leaves the map as it is for now.
     */
    private void setData()
    {
        LatLng yipietoPosition = null;
        if (locationController.hasLockCoords())
        {
            yipietoPosition = locationController.getLockPosition();
            locationController.setLockCoords(false);
            
            Location loc = new Location("locked");
            loc.setLatitude(yipietoPosition.latitude);
            loc.setLongitude(yipietoPosition.longitude);
            loc.setTime(new Date().getTime());
            locationController.lockPosition(loc);
            initZoom = locationController.getZoom();
        }
        else
        {
            Location loc = locationController.getLocation();
            if (loc != null)
            {
                try
                {
                    yipietoPosition = new LatLng(loc.getLatitude(), loc.getLongitude());
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    locationController.addLocationChangedListener(this);
                }
            }
            else
            {
                // No fix yet: onLocationChanged calls refresh once one arrives.
                locationController.addLocationChangedListener(this);
            }
            initZoom = 16;
        }
        setPins(yipietoPosition);
    }

    /**
     * Null-safe overload used to restore a saved Location.
     */
    private void setPins(Location loc)
    {

        if (loc != null)
        {
            setPins(new LatLng(loc.getLatitude(), loc.getLongitude()));
        }
    }

    private void setPins(LatLng yipietoPosition)
    {
        // A null position (no location yet) leaves the map and marker unchanged, and so does a
        // map that is not ready yet.
        if (yipietoPosition != null)
        {
            setYipietoMarker(yipietoPosition);
            if (map != null)
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(yipietoPosition, initZoom));
        }

    }

    /**
     * Drops any lock and refreshes the place list through App, then recentres on the controller's
     * location and tells the host the map is unlocked. It runs from the refresh menu item and
     * after the first location update.
     */
    public void refresh()
    {
        if (locationController.isLocked())
        {
            locationController.unlockPosition();
            App.refreshPlaceline();
        }
        setPins(locationController.getLocation());
        if (mCallback != null)
        {
            mCallback.onMapClicked(false);
        }
    }

    protected void setNearYipiLocation(Location locR)
    {

    }

    /**
     * Removes the nearby marker from the map and clears the reference, so a second call does
     * nothing.
     */
    protected void unsetNearYipiMarker()
    {
        if (nearYipiMarker != null)
        {
            nearYipiMarker.remove();
            nearYipiMarker = null;
        }
    }

    /**
     * Fits the camera around two positions. Example: (10, 5) and (8, 7) give south-west (8, 5) and
     * north-east (10, 7). When both Locations are equal, it centres on the first at initZoom
     * instead. Exceptions from the camera update are printed and not rethrown.
     */
    protected void setBounds(Location yipieto, Location nearyipi)
    {
        double upper = Math.max(yipieto.getLatitude(), nearyipi.getLatitude());
        double lower = Math.min(yipieto.getLatitude(), nearyipi.getLatitude());
        double right = Math.max(yipieto.getLongitude(), nearyipi.getLongitude());
        double left = Math.min(yipieto.getLongitude(), nearyipi.getLongitude());

        LatLng southWestPoint = new LatLng(lower, left);
        LatLng northEastPoint = new LatLng(upper, right);

        LatLngBounds b = new LatLngBounds(southWestPoint, northEastPoint);
        try {
            if (!yipieto.equals(nearyipi)) {
                // The bounds are fitted into a 300x300 dp area with BOUNDS_PADDING (100 px) on each
                // side.
                map.animateCamera(CameraUpdateFactory
                        .newLatLngBounds(b, YipiUtils.getPixelFromDips(getActivity(), 300.0f),
                                YipiUtils.getPixelFromDips(getActivity(), 300.0f), BOUNDS_PADDING));
            } else {
                LatLng yipietoPosition = new LatLng(yipieto.getLatitude(), yipieto.getLongitude());
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(yipietoPosition, initZoom));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends map taps to mapClick; while the map is still unavailable, no listener is set.
     */
    private void setClickListener()
    {
        if (map == null)
            map = getMap();
        if (map != null)
        {
            map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(final LatLng pos) {
                    mapClick(pos);
                }
            });
        }
    }

    /**
     * Handles a tap in this order: analytics event, marker, lock in the controller, camera,
     * place-list refresh and host callback. setBounds gets the same Location twice, so it takes
     * its zoom-to-point branch. The tapped coordinates then go to the Check request with the
     * session's user id and token, and a positive first value in the reply shows a notification.
     */
    private void mapClick(final LatLng pos)
    {
        EasyTracker.getInstance(getActivity()).send(MapBuilder
                .createEvent("map",     // Event category (required)
                        "click",  // Event action (required)
                        "mapPositionClick",   // Event label
                        1L)      // Event value
                .build());
        setYipietoMarker(pos);
        Location location = new Location("locked");
        location.setLatitude(pos.latitude);
        location.setLongitude(pos.longitude);
        location.setTime(new Date().getTime());
        locationController.lockPosition(location);
        setBounds(locationController.getLocation(), locationController.getLocation());
        App.refreshPlaceline();
        if (mCallback != null)
        {
            mCallback.onMapClicked(true);
        }
        
        UserSessionInfo userinfo = ProfileController.getInstance(getActivity()).getUserSessionInfo();
        GsonRequest<Pair<Double, Object>> request;
        YipiWrapper wrapper = new YipiWrapper(getActivity());
        request = wrapper.Check(location.getLatitude(), location.getLongitude(), userinfo.getUserId(),
                userinfo.getToken(), new ListenerId<Pair<Double, Object>>() {
            @Override public void onResponse(Pair<Double, Object> response,
                    int id) {
                if (response != null && response.first != null && response.first > 0)
                {
                    BaseActivity.showNotification();
                }
            }
        }, new ErrorListenerId() {
            @Override public void onErrorResponse(VolleyError error, int id) {
            }
        });
        // Initial timeout of 60 s, one retry, backoff multiplier 50.
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 50.0f));
        // Tagged with the class name so onStop can cancel it.
        App.getInstance().addToRequestQueue(request, getClass().getSimpleName());   
    }

    /**
     * Replaces the marker at the given position and sets its icon. It then asks LocationController
     * for a text form of the position and shows that as the info window title.
     */
    protected void setYipietoMarker(LatLng position)
    {
        if (yipietoMarker != null)
        {
            yipietoMarker.remove();
        }
        MarkerOptions m = new MarkerOptions();
        m.position(position);
        if (map == null)
            map = getMap();
        if (map != null)
        {
            yipietoMarker = map.addMarker(m);
        }

        if (yipietoMarker != null)
        {
            yipietoMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_yipieto));
            Position p = new Position(position.latitude, position.longitude, getActivity()); 
            
            LocationController.getStringPosition(p, getActivity(), new OnTaskCompletedListener() {
                @Override public void onTaskCompleted(Object input) {
                    String pt = (String) input;
                    // The text arrives later; getString needs the fragment still attached to an
                    // activity, so a result that comes after detaching is dropped.
                    if (getActivity() != null && isAdded())
                    {
                        yipietoMarker.setTitle(getString(R.string.you_are_in) + pt);
                        // An OutOfMemoryError while showing the info window is printed and not
                        // rethrown.
                        try
                        {
                            if (!yipietoMarker.isInfoWindowShown())
                            {
                                yipietoMarker.showInfoWindow();
                            }
                        }
                        catch (OutOfMemoryError e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

    }

    @Override
    public void onLocationChanged(Location location)
    {
        // Works once: the listener is removed on the first update, and refresh is posted to the
        // main thread because it changes the map and the marker.
        locationController.deleteLocationChangedListener(this);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }
}
