/*
 * Merges a batch of yipis into the adapter's place group for the current position, then looks up a
 * readable name for that position and refreshes the list on the main thread. handle() drives the
 * chain: onCreatePlace finds or adds the group, onRefloatPlaces re-sorts only when the group
 * already existed, and onPlaceCreated hands off to onFilterPlaceYipis. That step drops deleted
 * yipis and yipis already shown in any place, then continues through onDownloadPlaceName and
 * onPlaceNameDownloaded. handleMore re-enters at the filtering step with a later page. The fields
 * yipis, hasMore and mustRefloat carry state between steps, so onRefloatPlaces depends on
 * onCreatePlace having run first.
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

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

public class NormalYipisHandler implements YipisHandler<Place> {
    private Context mContext;
    private boolean hasMore = false;
    private List<Yipi> yipis;
    private List<Yipi> deletedYipis;
    private StandardYipisAdapter standardAdapter;
    private Position position;
    /**
     * Set by onCreatePlace: true only when the adapter already held a group for the position, so
     * existing children may need re-sorting.
     */
    private boolean mustRefloat = false;

    public NormalYipisHandler(Context context, Position currentPosition, List<Yipi> freshYipis, List<Yipi> deletedYipis, final StandardYipisAdapter standardAdapter, boolean hasMore) {
        mContext = context;
        yipis = freshYipis;
        this.deletedYipis = deletedYipis;
        this.standardAdapter = standardAdapter;
        position = currentPosition;
        this.hasMore = hasMore;

    }

    @Override
    public void handle() {
        Place place = onCreatePlace(position, yipis);
        onRefloatPlaces();
        onPlaceCreated(place);
    }

    @Override
    public void handleMore(Place place, List<Yipi> freshYipis, boolean hasMore) {
        yipis = freshYipis;
        this.hasMore = hasMore;
        onFilterPlaceYipis(place, freshYipis);

    }

    @Override
    public Place onCreatePlace(Position position, List<Yipi> yipis) {
        // A null result means no group exists for this position yet, so a new one is added and no
        // re-sort is needed.
        Place place = standardAdapter.getGroup(position);
        if (place == null) {
            place = new Place(position);
            standardAdapter.add(place);
            mustRefloat = false;
        } else {
            mustRefloat = true;
        }
        //location loading
        place.setStringPosition(mContext != null ? mContext.getString(R.string.loading) : "");
        return place;
    }

    @Override
    public void onRefloatPlaces() {
        if (mustRefloat) {
            //re order the children inside the places
            standardAdapter.sort();

            //update the ui to show the new list
            standardAdapter.postDataSetChanged();
        }
    }

    @Override
    public void onPlaceCreated(Place place) {
        onFilterPlaceYipis(place, yipis);
    }

    @Override
    public void onFilterPlaceYipis(Place place, List<Yipi> yipis) {

        if (yipis != null) {
            // Loops run over copies so that removing from yipis during iteration cannot throw
            // ConcurrentModificationException; the passed-in list itself is shrunk.
            List<Yipi> clones = new LinkedList<Yipi>(yipis);
            List<Place> places = new LinkedList<Place>(standardAdapter.getPlaces());
            if (!deletedYipis.isEmpty()) {

                for (final Yipi auxYipi : clones) {
                    if (deletedYipis.contains(auxYipi))
                        yipis.remove(auxYipi);
                }
            }
            for (final Place aPlace : places) {
                for (final Yipi yipi : clones) {
                    // A place without yipis cannot match anything, so the inner loop is skipped
                    // for it.
                    if (aPlace.yipis == null || aPlace.yipis.isEmpty()) {
                        break;
                    }
                    // Checks every place and also the target place. Example: batch A, B, C, where
                    // B is already in another place and C is deleted, leaves only A to be
                    // appended.
                    if (aPlace.yipis.contains(yipi) || place.yipis.contains(yipi)) {
                        yipis.remove(yipi);
                    }
                }
            }

            if (!yipis.isEmpty()) {
                place.yipis.addAll(yipis);
                // Passing through a LinkedHashSet removes duplicates while keeping
                // first-occurrence order.
                final LinkedHashSet<Yipi> auxSet = new LinkedHashSet<Yipi>(place.yipis);
                place.yipis = new LinkedList<Yipi>(auxSet);

            } else {
                // hasMore is forced false only when nothing new arrived and the place is still
                // empty; otherwise the caller's flag stands.
                if (place.yipis.isEmpty()) {
                    hasMore = false;
                }
            }
        } else {
            hasMore = false;
        }
        place.setHasMore(hasMore);

        onDownloadPlaceName(place);
    }

    @Override
    public void onDownloadPlaceName(final Place place) {
        //location decoding
        LocationController.getStringPosition(position, mContext, new OnTaskCompletedListener() {
            @Override
            public void onTaskCompleted(Object result) {
                place.setStringPosition((String) result);
                onPlaceNameDownloaded(place);
            }
        });
    }

    @Override
    public void onPlaceNameDownloaded(final Place place) {
        // The lookup callback may arrive off the main thread, so sorting and the adapter refresh
        // are posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                // Sorting and then reversing gives descending order by the Yipi natural ordering.
                Collections.sort(place.yipis);
                Collections.reverse(place.yipis);

                standardAdapter.notifyDataSetChanged();
            }
        });

    }

}
