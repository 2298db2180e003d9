/*
 * Builds one place per non-null yipi, each at that yipi's own coordinates, and replaces the
 * adapter's broadcast list with them on the main thread. A null or empty batch clears the
 * broadcast list instead. handle() chooses between these paths, following onCreatePlace,
 * onPlaceCreated, onDownloadPlaceName and onPlaceNameDownloaded. Place names come from the yipi's
 * GeocodedString when present, else from an asynchronous lookup whose callback refreshes the
 * adapter again. handleMore, onRefloatPlaces and onFilterPlaceYipis do nothing here.
 */
package com.mibelor.app.placeline.handlers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mibelor.app.R;
import com.mibelor.app.common.interfaces.OnTaskCompletedListener;
import com.mibelor.app.datatypes.Place;
import com.mibelor.app.datatypes.Position;
import com.mibelor.app.datatypes.Yipi;
import com.mibelor.app.location.LocationController;
import com.mibelor.app.placeline.adapters.StandardYipisAdapter;

import java.util.LinkedList;
import java.util.List;

public class PlusYipisHandler implements YipisHandler<List<Place>> {
    private Context mContext;
    private List<Yipi> yipis;
    private StandardYipisAdapter broadcastAdapter;
    private Position position;

    public PlusYipisHandler(Context context, Position currentPosition, List<Yipi> yipis, final StandardYipisAdapter broadcastAdapter) {
        mContext = context;
        this.yipis = yipis;
        this.broadcastAdapter = broadcastAdapter;
        position = currentPosition;
    }

    @Override
    public void handle() {
        // A null or empty batch takes the clearAll path, so stale broadcast places are removed
        // rather than left on screen.
        if (yipis != null && !yipis.isEmpty()) {
            List<Place> places = onCreatePlace(position, yipis);
            onRefloatPlaces();
            onPlaceCreated(places);
        } else {
            clearAll();
        }
    }

    @Override
    public void handleMore(List<Place> places, List<Yipi> yipis, boolean hasMore) {

    }

    @Override
    public List<Place> onCreatePlace(Position position, List<Yipi> yipis) {
        List<Place> places = new LinkedList<Place>();
        for (Yipi yipi : yipis) {
            // Null yipis are skipped, so each created place holds exactly one yipi;
            // onDownloadPlaceName relies on this when it reads yipis.get(0).
            Place place = new Place();
            if (yipi != null) {
                place.yipis.add(yipi);
                place.setPosition(new Position(yipi.Latitude, yipi.Longitude, mContext));
                place.setStringPosition(mContext != null ? mContext.getString(R.string.loading) : "");
                places.add(place);
            }
        }

        return places;
    }

    @Override
    public void onRefloatPlaces() {
    }

    @Override
    public void onPlaceCreated(List<Place> places) {
        onDownloadPlaceName(places);
    }

    @Override
    public void onFilterPlaceYipis(List<Place> places, List<Yipi> yipis) {
    }

    @Override
    public void onDownloadPlaceName(final List<Place> places) {

        if (!places.isEmpty()) {
            for (final Place plusPlace : places) {
                //location decoding
                if (plusPlace.getStringPosition() == null
                        || plusPlace.getStringPosition().equals("") || mContext.getString(R.string.loading).equals(plusPlace.getStringPosition())) {
                    // The first yipi's precomputed name is used when present, which avoids a
                    // location lookup.
                    final String geocodedString = plusPlace.yipis.get(0).GeocodedString;
                    if (geocodedString == null || geocodedString.isEmpty()) {
                        // onPlaceNameDownloaded runs right after the loop, not from this callback.
                        // The list can therefore be shown before this name is set, so the name
                        // refreshes it again.
                        LocationController.getStringPosition(plusPlace.yipis.get(0).getPosition(mContext), mContext, new OnTaskCompletedListener() {
                            @Override
                            public void onTaskCompleted(Object result) {
                                plusPlace.setStringPosition((String) result);
                                plusPlace.setHasMore(false);
                                broadcastAdapter.notifyDataSetChanged();

                            }
                        });
                    } else {
                        plusPlace.setStringPosition(geocodedString);
                        plusPlace.setHasMore(false);
                    }
                }
            }
        }
        // Runs without waiting for the lookups; an empty list still replaces, and so empties, the
        // broadcast list.
        onPlaceNameDownloaded(places);
    }

    @Override
    public void onPlaceNameDownloaded(final List<Place> places) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {

                // Clearing before adding makes the broadcast list match this batch exactly instead
                // of accumulating older places.
                broadcastAdapter.clearBroadcast();
                broadcastAdapter.addAllBroadcast(places);
                broadcastAdapter.notifyDataSetChanged();
            }
        });
    }

    public void clearAll() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                // Clears and notifies only when there is something to remove, which skips a
                // redundant refresh.
                if (!broadcastAdapter.isBroadcastEmpty()) {
                    broadcastAdapter.clearBroadcast();

                    broadcastAdapter.notifyBroadcastChanged();
                }
            }
        });
    }
}
