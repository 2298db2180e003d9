/*
 * Adapts a list of places to an expandable list, where each place is a group and its yipis are
 * that group's children. New places go in at the front through add, which first drops a leading
 * place that has no yipis. Data-set observers are kept in the adapter's own list:
 * registerDataSetObserver fills it, and notifyDataSetChanged calls each observer before the base
 * class notification. removePlace and clear send that notification, while add does not. Group rows
 * are PlaceView instances and child rows are YipiView instances, and both are reused when the list
 * hands back a convertView.
 */
package com.mibelor.app.placeline.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mibelor.app.R;
import com.mibelor.app.datatypes.Place;
import com.mibelor.app.datatypes.Yipi;
import com.mibelor.app.views.AlertView;
import com.mibelor.app.views.PlaceView;
import com.mibelor.app.views.YipiView;

import java.util.LinkedList;
import java.util.List;

/**
 * <p>
 * This is a data adapter for rendering global messages.
 * 
 */
public class GlobalYipisAdapter extends ExtendedExpandableAdapter {
    /**
     * Links to list of places that are used by the created instance.
     */
    private LinkedList<Place> places;

    /**
     * Observers registered through registerDataSetObserver; notifyDataSetChanged calls each of
     * them in registration order.
     */
    private LinkedList<DataSetObserver> observers;

    /**
     * Creates a new instance of global yipis adapter. You can then add places
     * using {@link GlobalYipisAdapter#add(Place)}.
     */
    public GlobalYipisAdapter() {
        this.places = new LinkedList<Place>();
        this.observers = new LinkedList<DataSetObserver>();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.ExpandableListAdapter#getChild(int, int)
     */
    @Override
    public Yipi getChild(int groupPosition, int childPosition) {
        // Stays null when the group is past the end, when the place's yipis list is null, or when
        // the child index is past that list's end; for example, with 2 places, getChild(2, 0)
        // returns null.
        Yipi value = null;

        if (groupPosition < getGroupCount()) {
            List<Yipi> yipis = getGroup(groupPosition).yipis;

            if (yipis != null && childPosition < yipis.size()) {
                value = yipis.get(childPosition);
            }
        }

        return value;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.ExpandableListAdapter#getChildId(int, int)
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.ExpandableListAdapter#getChildView(int, int, boolean,
     * android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild,
            View convertView, ViewGroup parent) {
        // A new row is built only when the list has none to reuse, and its subviews are looked up
        // once and kept in a YipisHolder stored as the row's tag.
        if (convertView == null) {
            YipiView yipi = new YipiView(parent.getContext());
            YipisHolder yipisHolder = new YipisHolder();
			
			yipisHolder.userName = (TextView) yipi.findViewById(R.id.user_name);
			yipisHolder.distance = (TextView) yipi.findViewById(R.id.distance_yipi);
			yipisHolder.time = (TextView) yipi.findViewById(R.id.time);
			yipisHolder.message = (TextView) yipi.findViewById(R.id.yipi_message);
			yipisHolder.userPhoto = (ImageView) yipi.findViewById(R.id.user_photo);
			yipisHolder.yipi_frame = (RelativeLayout) yipi.findViewById(R.id.yipi_frame);
			yipisHolder.view_more_frame = (RelativeLayout) yipi.findViewById(R.id.view_more_frame);
			yipisHolder.alert = (AlertView) yipi.findViewById(R.id.alert);
			yipisHolder.view_more_text = (TextView) yipi.findViewById(R.id.view_more_text);
			yipisHolder.yipi_image = (ImageView) yipi.findViewById(R.id.yipi_image);
			
			yipisHolder.fav_count = (TextView) yipi.findViewById(R.id.fav_count);
			yipisHolder.reply_count = (TextView) yipi.findViewById(R.id.reply_count);
			
			yipisHolder.comment_yipi_holder = (RelativeLayout) yipi.findViewById(R.id.comment_yipi_holder);
			yipisHolder.fav_img = (ImageView) yipi.findViewById(R.id.fav_img);
			yipisHolder.reply_img = (ImageView) yipi.findViewById(R.id.reply_img);
			yipisHolder.super_yipi_button = (TextView) yipi.findViewById(R.id.super_yipis_button);
			
			yipisHolder.message_extra = (TextView) yipi.findViewById(R.id.yipi_message_extra);
				
			
			yipi.setTag(yipisHolder);
            convertView = yipi;
        }
        // When the place reports more yipis, the last child slot gets setYipi with a null yipi and
        // the second flag true instead of a real yipi; with 4 children, child 3 takes this branch.
        if (getGroup(groupPosition).hasMore() && childPosition == getChildrenCount(groupPosition) - 1) {
        	((YipiView) convertView).setYipi(null, true,false);
        } else {
            Yipi yipi = getChild(groupPosition, childPosition);
            // A missing child is replaced by a new Yipi built with a null first argument and 3, so
            // setYipi is never handed null in this branch.
            yipi = yipi != null ? yipi : new Yipi(null, parent.getContext(), 3);
            ((YipiView) convertView).setYipi(yipi, false,false);
        }

        return convertView;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.ExpandableListAdapter#getChildrenCount(int)
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        // The count comes straight from the place's yipis list, so it includes the last slot that
        // getChildView turns into the more row when hasMore is true.
        return places.get(groupPosition).yipis.size();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.ExpandableListAdapter#getGroup(int)
     */
    @Override
    public Place getGroup(int groupPosition) {
        return places.get(groupPosition);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.ExpandableListAdapter#getGroupCount()
     */
    @Override
    public int getGroupCount() {
        return places.size();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.ExpandableListAdapter#getGroupId(int)
     */
    @Override
    public long getGroupId(int groupPosition) {
        // Every group gets the same id, 3, whatever its position, just as every child id is 0.
        return 3L;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.ExpandableListAdapter#getGroupView(int, boolean,
     * android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // convertView is cast straight to PlaceView, so any view the list passes back here must be
        // one this method built.
        PlaceView view = (PlaceView) convertView;

        if (view == null) {
        	GroupHolder holder = new GroupHolder();
            // A fresh PlaceView is built with color 3 and its group position, and setViews runs
            // only after the holder is set as its tag.
            view = new PlaceView(parent.getContext(), 3, groupPosition);
            
            holder.position = (TextView)view.findViewById(R.id.position);
            holder.placeLayout = (RelativeLayout)view.findViewById(R.id.place_headers);
            holder.button_close = (ImageView)view.findViewById(R.id.button_close);
            view.setTag(holder);
            view.setViews();
            
        } else {
        	// A reused view gets the same color 3 and its new group position before the place is
        	// bound to it.
        	view.setPlaceColor(3);
        	view.setGroupPosition(groupPosition);
        }
        view.setPlace(getGroup(groupPosition));

        return view;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.ExpandableListAdapter#hasStableIds()
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.ExpandableListAdapter#isChildSelectable(int, int)
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Attaches place at the start of place list. The place will be the first
     * place in adapter. A leading place without yipis is replaced.
     */
    public void add(Place place) {
        // Example: with places [A, B] where A has no yipis, add(C) leaves [C, B]; if A has yipis
        // the result is [C, A, B]. Only the first place is checked, and observers are not notified
        // here.
        if (!places.isEmpty()) {
            Place firstPlace = places.get(0);

            if ((firstPlace.yipis == null) || firstPlace.yipis.isEmpty()) {
                places.removeFirst();
            }
        }

        places.addFirst(place);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.widget.BaseExpandableListAdapter#notifyDataSetChanged
     */
    @Override
    public void notifyDataSetChanged() {
        // Own observers run first, then the base class notification.
        if (this.observers.size() > 0) {
            for (DataSetObserver observer : this.observers) {
                observer.onChanged();
            }
        }

        super.notifyDataSetChanged();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.widget.BaseExpandableListAdapter#registerDataSetObserver(android.database.
     * DataSetObserver)
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // The list is recreated if it is null; the same observer can be added twice and is then
        // called twice per change.
        if (this.observers == null) {
            this.observers = new LinkedList<DataSetObserver>();
        }

        this.observers.add(observer);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.widget.BaseExpandableListAdapter#unregisterDataSetObserver(android.database.
     * DataSetObserver)
     */
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // Observers are kept in the own list that registerDataSetObserver fills.
        if (observer != null) {
            // LinkedList.remove drops only the first matching entry, so an observer added twice
            // stays registered once.
            this.observers.remove(observer);
        }
    }

    @Override
    public boolean removePlace(int groupPosition) {
        boolean removed = false;
        // A position at or past the end leaves the list unchanged and returns false without
        // notifying.
        if (places.size() > groupPosition) {
            places.remove(groupPosition);
            notifyDataSetChanged();
            removed = true;
        }
        return removed;
    }

    public void clear() {
        // Removing every place and then notifying leaves the list with no groups.
        places.clear();
        notifyDataSetChanged();
    }
}
