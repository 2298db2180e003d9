/*
 * Feeds an ExpandableListView from three lists of places, shown as one flat run of groups: global
 * places first, then broadcast places, then ordinary places, with each place's yipis as its
 * children. Every group lookup subtracts the sizes of the earlier lists to turn a flat group index
 * into an index in the right list. Places are added at the head of their list, and
 * notifyDataSetChanged merges later matching places into that head before views refresh. Place
 * groups get extra rows: a placeholder row when a place has no yipis, and a trailing view-more row
 * when it has more to load.
 */
package com.mibelor.app.placeline.adapters;

import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mibelor.app.R;
import com.mibelor.app.datatypes.Place;
import com.mibelor.app.datatypes.Position;
import com.mibelor.app.datatypes.Yipi;
import com.mibelor.app.views.AlertView;
import com.mibelor.app.views.PlaceView;
import com.mibelor.app.views.YipiView;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class StandardYipisAdapter extends ExtendedExpandableAdapter {

    /**
     * Ordinary places, the last block of groups. Its head is the newest place and is the one
     * notifyDataSetChanged merges into.
     */
    private LinkedList<Place> places = new LinkedList<Place>();
    /**
     * Broadcast places, shown between the global and ordinary groups.
     */
    private LinkedList<Place> broadcast = new LinkedList<Place>();
    /**
     * Picks the type of placeholder yipi built in getChildView: 2 when true, 1 otherwise.
     */
    private boolean isBroadcastAdapter = false;
    /**
     * Global places, shown first; sort never reorders them and isEmpty ignores them.
     */
    private LinkedList<Place> global = new LinkedList<Place>();


    public StandardYipisAdapter() {
        super();
    }

    /**
     * Returns null for a group index past the end, a place with no yipi list, or a child index out
     * of range, such as the placeholder or view-more row that getChildrenCount adds beyond the
     * real yipis.
     */
    public Yipi getChild(int groupPosition, int childPosition) {
        Yipi value = null;
        if (groupPosition < getGroupCount()) {
            Place place = this.getGroup(groupPosition);
            List<Yipi> list = place.yipis;
            if (list != null) {
                if (childPosition > -1 && childPosition < list.size()) {
                    value = list.get(childPosition);
                }
            }
        }

        return value;
    }

    /**
     * Maps the flat index the same way as getGroup and returns that place's own yipi list, or null
     * past the end. Example: with 1 global and 2 broadcast places, index 4 skips 1 and then 2 and
     * reads places.get(1).
     */
    private List<Yipi> getChildren(int groupPosition) {
        List<Yipi> value = null;

        if (!global.isEmpty()) {
            if (groupPosition < global.size()) {
                Place place = this.global.get(groupPosition);
                return place.yipis;
            } else {
                groupPosition -= global.size();
            }
        }

        if (!broadcast.isEmpty()) {
            if (groupPosition < broadcast.size()) {
                Place place = this.broadcast.get(groupPosition);
                return place.yipis;
            } else {
                groupPosition -= broadcast.size();
            }
        }

        if (groupPosition < places.size()) {
            Place place = this.places.get(groupPosition);
            value = place.yipis;
        }
        return value;
    }

    /**
     * Packs group and child into one id; group 2, child 3 gives 2 * 2^31 + 3 = 4294967299. Ids
     * follow positions, not yipis, so they change when groups are reordered.
     */
    public long getChildId(int groupPosition, int childPosition) {
        return ((long) groupPosition << 31) + childPosition;
    }

    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        YipisHolder holder = null;
        // Builds a YipiView once and caches its child views in a YipisHolder set as the tag, so
        // recycled rows skip the lookups.
        if (convertView == null) {
            convertView = new YipiView(parent.getContext());
            holder = new YipisHolder();

            holder.userName = (TextView) convertView
                    .findViewById(R.id.user_name);
            holder.distance = (TextView) convertView
                    .findViewById(R.id.distance_yipi);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.message = (TextView) convertView
                    .findViewById(R.id.yipi_message);
            holder.userPhoto = (ImageView) convertView
                    .findViewById(R.id.user_photo);
            holder.yipi_frame = (RelativeLayout) convertView
                    .findViewById(R.id.yipi_frame);

            holder.view_more_frame = (RelativeLayout) convertView
                    .findViewById(R.id.view_more_frame);
            holder.alert = (AlertView) convertView.findViewById(R.id.alert);
            holder.view_more_text = (TextView) convertView
                    .findViewById(R.id.view_more_text);

            holder.fav_count = (TextView) convertView
                    .findViewById(R.id.fav_count);
            holder.reply_count = (TextView) convertView
                    .findViewById(R.id.reply_count);

            holder.comment_yipi_holder = (RelativeLayout) convertView
                    .findViewById(R.id.comment_yipi_holder);
            holder.fav_img = (ImageView) convertView.findViewById(R.id.fav_img);
            holder.reply_img = (ImageView) convertView
                    .findViewById(R.id.reply_img);
            holder.yipi_image = (ImageView) convertView
                    .findViewById(R.id.yipi_image);

            holder.super_yipi_button = (TextView) convertView
                    .findViewById(R.id.super_yipis_button);

            holder.message_extra = (TextView) convertView
                    .findViewById(R.id.yipi_message_extra);

            convertView.setTag(holder);
        } else {
            holder = (YipisHolder) convertView.getTag();
        }

        // When the group has more to load, its last row becomes the view-more row instead of a
        // yipi.
        if (this.getGroup(groupPosition).hasMore()
                && childPosition == getChildrenCount(groupPosition) - 1) {
            ((YipiView) convertView).setYipi(null, true, false);

        } else {
            Yipi yipi = getChild(groupPosition, childPosition);
            // No yipi at this index means the place is empty and this is the placeholder row
            // counted by getChildrenCount, so a placeholder yipi is built from the place's
            // position.
            if (yipi == null) {
                yipi = new Yipi(this.getGroup(groupPosition).getPosition(),
                        parent.getContext(), isBroadcastAdapter ? 2 : 1);
            }

            ((YipiView) convertView).setYipi(yipi, false, false);
        }

        return convertView;
    }

    /**
     * Global and broadcast groups count only their yipis, 0 for a null list. An ordinary place
     * counts at least 1, so an empty place still shows its placeholder row, and adds 1 for the
     * view-more row when hasMore is set: 4 yipis with more to load gives 5.
     */
    public int getChildrenCount(int groupPosition) {

        int result;
        int value = 0;
        List<Yipi> yipis = getChildren(groupPosition);

        if (groupPosition < global.size()) {
            result = yipis != null ? yipis.size() : 0;
        } else {
            groupPosition = groupPosition - global.size();

            if (groupPosition < broadcast.size()) {
                result = yipis != null ? yipis.size() : 0;
            } else {
                groupPosition = groupPosition - broadcast.size();
                value = yipis != null ? yipis.size() : 0;
                if (value == 0) {
                    result = 1;
                } else {
                    // groupPosition is now an index into places
                    if (this.places.get(groupPosition).hasMore())
                        result = value + 1;
                    else
                        result = value;
                }
            }
        }
        return result;
    }

    /**
     * Indexes below global.size() hit global, the next broadcast.size() hit broadcast, the rest
     * hit places; past the end returns null.
     */
    public Place getGroup(int groupPosition) {
        Place place = null;

        if (groupPosition < global.size()) {
            place = this.global.get(groupPosition);
        } else {
            groupPosition = groupPosition - global.size();
            if (groupPosition < broadcast.size()) {
                place = this.broadcast.get(groupPosition);
            } else {
                groupPosition = groupPosition - broadcast.size();
                if (groupPosition < places.size()) {
                    place = this.places.get(groupPosition);
                }
            }
        }
        return place;
    }

    public int getGroupCount() {

        int count = 0;
        if (global != null) {
            if (!global.isEmpty()) {
                count += global.size();
            }
        }

        if (broadcast != null) {
            if (!broadcast.isEmpty()) {
                count += broadcast.size();
            }
        }

        if (places != null) {
            if (!places.isEmpty()) {
                count += places.size();
            }
        }
        return count;
    }

    public long getGroupId(int groupPosition) {
        // Uses the same shift as getChildId with the child part left at 0.
        return (long) groupPosition << 31;
    }

    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {

        int yipiType = 1; // 3 - global, 2 - broadcast, 1 - place

        if (groupPosition < global.size()) {
            yipiType = 3;
        } else if (groupPosition - global.size() < broadcast.size()) {
            yipiType = 2;
        }

        GroupHolder holder = null;
        // Type and position are passed to a new PlaceView, then position, color and place are
        // reset on every call because a recycled view may come from another group; each group
        // drawn is also expanded, which needs parent to be the ExpandableListView.
        if (convertView == null) {
            holder = new GroupHolder();
            convertView = new PlaceView(parent.getContext(), yipiType,
                    groupPosition);

            holder.position = (TextView) convertView.findViewById(R.id.position);
            holder.placeLayout = (RelativeLayout) convertView.findViewById(R.id.place_headers);
            holder.button_close = (ImageView) convertView.findViewById(R.id.button_close);

            convertView.setTag(holder);
            ((PlaceView) convertView).setViews();

        } else {
            holder = (GroupHolder) convertView.getTag();
        }

        ((PlaceView) convertView).setGroupPosition(groupPosition);
        ((PlaceView) convertView).setPlaceColor(yipiType);
        ((PlaceView) convertView).setPlace(getGroup(groupPosition));

        // Expand the Group
        if (!((ExpandableListView) parent).isGroupExpanded(groupPosition))
            ((ExpandableListView) parent).expandGroup(groupPosition);

        return convertView;
    }

    public boolean hasStableIds() {
        return true;
    }

    /**
     * Rows under global groups cannot be selected; all others can.
     */
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        boolean value;
        if (groupPosition < global.size()) {
            value = false;
        } else {
            value = true;
        }
        return value;
    }

    /**
     * Drops the current head if it has no yipis, sorts the broadcast and ordinary lists, then puts
     * the new place at the head, unsorted, where notifyDataSetChanged will merge matching places
     * into it.
     */
    public void add(Place place) {
        if (!places.isEmpty()) {
            Place firstPlace = this.places.get(0);
            if (firstPlace.yipis == null || firstPlace.yipis.isEmpty()) {
                places.removeFirst();
            }
            this.sort();
        }
        places.addFirst(place);
    }

    /**
     * Same steps as add, on the broadcast list; the sort also reorders ordinary places.
     */
    public void addBroadcast(Place place) {
        if (!broadcast.isEmpty()) {
            Place firstPlace = this.broadcast.get(0);
            if (firstPlace.yipis == null || firstPlace.yipis.isEmpty()) {
                broadcast.removeFirst();
            }
            this.sort();
        }
        broadcast.addFirst(place);

    }

    /**
     * Replaces the ordinary places with the given list; a null list leaves them unchanged.
     */
    public void addAll(List<Place> addPlaces) {
        if (addPlaces != null) {
            if (!places.isEmpty()) {
                places.removeAll(places);
            }
            this.places.addAll(addPlaces);
        }

    }

    /**
     * Replaces the broadcast places; a null list is ignored.
     */
    public void addAllBroadcast(List<Place> addPlaces) {

        if (addPlaces != null) {
            if (!broadcast.isEmpty())
                broadcast.removeAll(broadcast);
            this.broadcast.addAll(addPlaces);
        }
    }

    public void clearBroadcast() {
        this.broadcast.clear();
    }

    /**
     * Searches only ordinary places, returning the first whose position compares equal with the
     * flag set to true, or null.
     */
    public Place getGroup(Position position) {

        Place otherPlace = null;

        for (Iterator<Place> iterator = places.iterator(); iterator.hasNext(); ) {
            otherPlace = iterator.next();
            if (otherPlace != null) {
                if (position.compareTo(otherPlace.getPosition(), true) == 0) {
                    return otherPlace;
                }
            }
        }

        return null;
    }

    public void setBroadcastAdapter(boolean isBroadcast) {
        this.isBroadcastAdapter = isBroadcast;
    }

    public boolean isBroadcastAdapter() {
        return isBroadcastAdapter;
    }

    /**
     * Orders broadcast and ordinary places by Place's natural order; global places keep insertion
     * order.
     */
    public void sort() {
        if (broadcast != null && !broadcast.isEmpty()) {
            Collections.sort(broadcast);
        }

        if (places != null && !places.isEmpty()) {
            Collections.sort(places);
        }
    }

    /**
     * Refreshes views without the merge pass of notifyDataSetChanged.
     */
    public void notifyBroadcastChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * With two or more places and a non-null head, folds the other places into the head before
     * refreshing. copyPlaces keeps the head while places loses it, so the loop visits only the
     * others, and removals from copyPlaces decide which survive.
     */
    @Override
    public void notifyDataSetChanged() {

        if (!places.isEmpty()) {
            if (places.size() > 1) {
                if (places.getFirst() != null) {
                    LinkedList<Place> copyPlaces = new LinkedList<Place>(places);
                    Place firstPlace = copyPlaces.getFirst();
                    places.remove(0);

                    // A null name becomes empty so the case-insensitive compare below has a
                    // non-null string on the head's side.
                    String position = firstPlace.getStringPosition();

                    if (position == null)
                        position = "";
                    firstPlace.setStringPosition(position);

                    for (Place otherPlace : places) {
                        if (otherPlace != null) {

                            List<Yipi> yipis = otherPlace.yipis;

                            // Same name ignoring case, or same position, means the same place: its
                            // yipis go into the head and its entry is removed.
                            if (firstPlace.getStringPosition().equalsIgnoreCase(
                                    otherPlace.getStringPosition())
                                    || firstPlace.getPosition().equals(
                                    otherPlace.getPosition())) {

                                // A missing name keeps the first place's one.
                                if (otherPlace.getStringPosition() != null)
                                    firstPlace.setStringPosition(otherPlace
                                            .getStringPosition());
                                firstPlace.nameIsMissing = false;
                                // A place with no yipis, or whose first yipi is fake, has nothing
                                // to merge.
                                if (yipis.isEmpty()
                                        || yipis.get(0).isFakeYipi()) {

                                    copyPlaces.remove(otherPlace);
                                } else {
                                    firstPlace.yipis.addAll(yipis);

                                    // The LinkedHashSet drops duplicate yipis while keeping order;
                                    // sort then reverse leaves them in descending natural order.
                                    Set<Yipi> yipisSet = new LinkedHashSet<Yipi>(firstPlace.yipis);
                                    firstPlace.yipis = new LinkedList<Yipi>(yipisSet);
                                    Collections.sort(firstPlace.yipis);
                                    Collections.reverse(firstPlace.yipis);
                                    copyPlaces.remove(otherPlace);
                                }
                            } else {
                                // A different place is dropped when empty or fake, or when its
                                // yipi list equals the head's.
                                if (yipis.isEmpty()
                                        || yipis.get(0).isFakeYipi()) {
                                    copyPlaces.remove(otherPlace);
                                } else {
                                    if (firstPlace.yipis != null)
                                        if (firstPlace.yipis.equals(yipis))
                                            copyPlaces.remove(otherPlace);
                                }
                            }
                        }
                    }

                    // Fewer than 2 yipis after merging clears the head's view-more flag.
                    if (firstPlace.hasMore()) {
                        if (firstPlace.yipis.size() < 2) {
                            firstPlace.setHasMore(false);
                        }
                    }

                    // Removes duplicate Place entries, keeping the head first. Example: [A "Cafe",
                    // B "cafe", C empty] becomes [A], with B's yipis now in A.
                    Set<Place> uniquePlaces = new LinkedHashSet<Place>(
                            copyPlaces);
                    places = new LinkedList<Place>(uniquePlaces);
                }
            }
        }
        super.notifyDataSetChanged();
    }

    /**
     * Removes the place at the flat index from the first list holding it, then refreshes, which
     * reruns the merge; false when the index is past the end or no list held it.
     */
    public boolean removePlace(int groupPosition) {
        boolean removed = false;
        Place place = getGroup(groupPosition);
        if (place != null && (global.remove(place) || broadcast.remove(place) || places.remove(place))) {
            this.notifyDataSetChanged();
            removed = true;
        }
        return removed;
    }

    /**
     * Searches ordinary, then broadcast places for a yipi id; global places are not searched.
     */
    public Yipi getYipi(String yipiId) {

        for (Iterator<Place> iterator = places.iterator(); iterator.hasNext(); ) {
            Place place = iterator.next();

            for (Yipi yipi : place.yipis) {
                if (yipi.YipiId.equals(yipiId)) {
                    return yipi;
                }
            }

        }

        for (Iterator<Place> iterator = broadcast.iterator(); iterator.hasNext(); ) {
            Place place = iterator.next();

            for (Yipi yipi : place.yipis) {
                if (yipi.YipiId.equals(yipiId)) {
                    return yipi;
                }
            }

        }
        return null;
    }

    public List<Place> getPlaces() {
        return this.places;
    }

    /**
     * Only ordinary places are cleared.
     */
    public void clear() {
        this.places.clear();
        this.notifyDataSetChanged();
    }

    /**
     * Removes every yipi whose UserId matches from ordinary and broadcast places. copyPlaces holds
     * the same Place objects, so removing through it edits their lists in place, and iterating a
     * copy of each yipi list allows removal during the loop. Non-head places left empty are
     * dropped by the next merge pass.
     */
    public void deleteFromUser(String userId) {

        LinkedList<Place> copyPlaces;
        int index = 0;
        LinkedList<Yipi> copiedYipis;

        copyPlaces = new LinkedList<Place>(places);
        for (Place place : places) {
            if (place.yipis != null) {
                copiedYipis = new LinkedList<Yipi>(place.yipis);
                for (Yipi yipi : copiedYipis) {
                    if (yipi != null) {
                        if (userId.equals(yipi.UserId)) {
                            copyPlaces.get(index).yipis.remove(yipi);
                        }
                    }
                }
            }
            index++;
        }
        places = new LinkedList<Place>(copyPlaces);
        // The refresh is posted to the main looper so views update on the UI thread whatever
        // thread called this.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                StandardYipisAdapter.this.notifyDataSetChanged();
            }
        });

        copyPlaces = new LinkedList<Place>(broadcast);
        index = 0;

        for (Place place : broadcast) {
            if (place.yipis != null) {
                copiedYipis = new LinkedList<Yipi>(place.yipis);
                for (Yipi yipi : copiedYipis) {
                    if (yipi != null) {
                        if (userId.equals(yipi.UserId)) {
                            copyPlaces.get(index).yipis.remove(yipi);
                        }
                    }
                }
            }
            index++;
        }
        broadcast = new LinkedList<Place>(copyPlaces);

        // Broadcast changes use notifyBroadcastChanged, which skips the merge pass.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                StandardYipisAdapter.this.notifyBroadcastChanged();
            }
        });

    }

    /**
     * Global places are not counted here.
     */
    public boolean isEmpty() {
        return ((places == null || places.isEmpty()) && (broadcast == null || broadcast
                .isEmpty()));
    }

    public boolean isBroadcastEmpty() {
        return broadcast == null || broadcast.isEmpty();
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // A null observer is ignored instead of being passed to the superclass.
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }

    public boolean containsGlobal() {
        return !global.isEmpty();
    }

    public void addGlobal(Place place) {
        if (!global.isEmpty()) {
            Place firstPlace = this.global.get(0);
            if (firstPlace.yipis == null || firstPlace.yipis.isEmpty()) {
                global.removeFirst();
            }
            this.sort();
        }
        global.addFirst(place);
    }

    public void clearGlobal() {
        this.global.clear();
    }

    /**
     * Queues a full refresh, merge pass included, on the main thread.
     */
    public void postDataSetChanged() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                StandardYipisAdapter.this.notifyDataSetChanged();
            }
        });
    }
}
