/*
 * Keeps one shared controller that loads nearby Yipers into a NearYipersAdapter it owns, and
 * fetches the Yipi of a chosen Yiper. newPosition reads the current location. Without one, the
 * controller waits as a location listener and tries again on the next change; with one, it stores
 * the Position and queues a first-page request whose result replaces the adapter contents.
 * readMore then queues follow-up requests from the stored position, offset by the adapter's item
 * count, and appends what comes back. The Boolean returned with each page sets moreToRead, and
 * Yipi lookups answer through the fragment's onTaskCompleted.
 */
package com.mibelor.app.yipers;

import android.content.Context;
import android.location.Location;
import android.util.Pair;

import com.google.android.gms.location.LocationListener;
import com.mibelor.app.basecomponents.BasicController;
import com.mibelor.app.common.interfaces.AlertableWorkable;
import com.mibelor.app.common.interfaces.ListenerId;
import com.mibelor.app.common.interfaces.OnTaskCompletedListener;
import com.mibelor.app.datatypes.Position;
import com.mibelor.app.datatypes.UserSessionInfo;
import com.mibelor.app.datatypes.Yiper;
import com.mibelor.app.datatypes.Yipi;
import com.mibelor.app.location.LocationController;
import com.mibelor.app.networkwrappers.GsonRequest;
import com.mibelor.app.networkwrappers.UserWrapper;
import com.mibelor.app.networkwrappers.YipiWrapper;
import com.mibelor.app.profile.controllers.ProfileController;
import com.mibelor.app.yipers.adapters.NearYipersAdapter;

import java.util.List;

public class NearYipersController extends BasicController implements LocationListener {
    /**
     * Built from the context of the first getInstance call and never reset here, so the adapter
     * and its loaded items outlive any one fragment.
     */
    private static NearYipersController instance;
    private Context mContext;
    private LocationController locationController;
    private UserWrapper userWrapper;
    private YipiWrapper yipiWrapper;
    /**
     * Position of the last first-page load, written only in downloadYipisIfAvailable; readMore
     * reuses it so later pages belong to the same place.
     */
    private Position position;
    private NearYipersAdapter nearYipersAdapter;
    /**
     * Whether the server reported further pages; it starts false and is only ever assigned
     * non-null Booleans, so unboxing it in the fragment's scroll check never meets a null.
     */
    private Boolean moreToRead;
    private OnTaskCompletedListener controllerIterationListener;

    /**
     * Private constructor for nearYipersController.
     * 
     * @param context
     *            to be used.
     */
    private NearYipersController(Context context) {
        super(context);
        mContext = context;
        locationController = LocationController.getInstance(mContext);
        userWrapper = new UserWrapper(mContext);
        yipiWrapper = new YipiWrapper(mContext);
        nearYipersAdapter = new NearYipersAdapter();
        moreToRead = false;
    }

    /**
     * Returns the static instance of the nearYipersController.
     * 
     * @param context
     *            to be used by the nearYipersController if unitialized.
     * @return the NearYipersController instance.
     */
    public static NearYipersController getInstance(Context context) {
        // Once the instance exists, later calls ignore their context argument.
        if (instance == null) {
            instance = new NearYipersController(context);
        }
        return instance;
    }

    /**
     * @return true if data is loaded, or false otherwise.
     */
    public boolean isDataLoaded() {
        return (nearYipersAdapter.getCount() > 0);
    }

    public void newPosition() {
        Location location = locationController.getLocation();
        // This local hides the field of the same name; the field is only written in
        // downloadYipisIfAvailable.
        Position position = null;
        if (location != null) { position = new Position(location, mContext); }
        // With no fix yet the controller listens, and onLocationChanged brings control back here;
        // once a fix is found it stops listening, so later fixes do not reload the list.
        if (position == null) {
            locationController.addLocationChangedListener(this);
        } else {
            locationController.deleteLocationChangedListener(this);
            downloadYipisIfAvailable(position);
        }
    }

    public void readMore() {
        // An empty adapter also means no first page has arrived. The offset is the current item
        // count: with 20 items shown, the request asks for the entries after the first 20.
        if (nearYipersAdapter.getCount() <= 0) { return; }
        UserSessionInfo userSessionInfo = ProfileController.getInstance(mContext).getUserSessionInfo();
        GsonRequest<Pair<List<Yiper>, Object>> moreRequest = userWrapper.GetMoreNearYipers(position.getLatitude(),
                position.getLongitude(), nearYipersAdapter.getCount(), userSessionInfo.getUserId(),
                userSessionInfo.getToken(), new ListenerId<Pair<List<Yiper>, Object>>() {
                    @Override
                    public void onResponse(Pair<List<Yiper>, Object> response, int requestId) {
                        // onConnectionFinished runs before the null check, so a null response
                        // still ends this request in the base class.
                        onConnectionFinished(requestId);
                        if (response == null) { return; }
                        if (response.second instanceof Boolean) {
                            moreToRead = (Boolean) response.second;
                        }
                        if (response.first != null) {
                            // Items are appended rather than replaced, so the grid grows page by
                            // page.
                            nearYipersAdapter.addNearYipers(response.first);
                        }
                    }
                }, basicErrorListenerId);
        addToQueue(moreRequest);
    }

    private void downloadYipisIfAvailable(Position position) {
        this.position = position;
        UserSessionInfo userSessionInfo = ProfileController.getInstance(mContext).getUserSessionInfo();
        GsonRequest<Pair<List<Yiper>, Object>> readRequest = userWrapper.GetNearYipers(position.getLatitude(),
                position.getLongitude(), userSessionInfo.getUserId(), userSessionInfo.getToken(), new ListenerId<Pair<List<Yiper>, Object>>() {
                    @Override
                    public void onResponse(Pair<List<Yiper>, Object> response, int requestId) {
                        onConnectionFinished(requestId);
                        if (response == null) { return; }
                        if (response.first != null) {
                            // The list is cleared only when one arrives, so a response without a
                            // list keeps the old items; a new first page always replaces them
                            // instead of appending.
                            nearYipersAdapter.clear();
                            nearYipersAdapter.addNearYipers(response.first);
                        }
                        if (response.second instanceof Boolean) {
                            moreToRead = (Boolean) response.second;
                        }
                    }
                }, basicErrorListenerId);
        addToQueue(readRequest);
    }

    public void getYipiFromYiper(Yiper yiper, final AlertableWorkable ui) {
        GsonRequest<Yipi> yipiRequest = yipiWrapper.GetYipi(yiper.PositionId, yiper.YipiId, new ListenerId<Yipi>() {
            @Override
            public void onResponse(Yipi response, int requestId) {
                onConnectionFinished(requestId);
                // ui must be a NearYipersFragment because it is cast here; the Yipi, which may be
                // null, is passed to its onTaskCompleted, which handles both cases.
                controllerIterationListener = (NearYipersFragment) ui;
                controllerIterationListener.onTaskCompleted(response);
            }
        }, basicErrorListenerId);
        addToQueue(yipiRequest);
    }

    @Override
    public void onLocationChanged(Location location) {
        // The reported location is not used; newPosition asks LocationController for the location
        // again.
        newPosition();
    }

    /**
     * @return nearYipersAdapter managed by the controller.
     */
    public NearYipersAdapter getNearYipersAdapter() {
        return nearYipersAdapter;
    }

    public Boolean areMoreToRead() {
        return moreToRead;
    }
}
