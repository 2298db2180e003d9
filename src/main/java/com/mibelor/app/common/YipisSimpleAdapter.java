/*
 * Backs a list with an in-memory list instead of a cursor. getCount and getItem read that list,
 * and newView builds a YipiView with a cached YipisHolder. bindView shows each item and makes a
 * tap open YipiDetailsActivity for it. add replaces the contents, addMore appends and clear
 * empties them. T must in practice be Yipi or a subtype, since bindView casts every item to Yipi.
 */
package com.mibelor.app.common;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mibelor.app.R;
import com.mibelor.app.datatypes.Yipi;
import com.mibelor.app.placeline.adapters.YipisHolder;
import com.mibelor.app.views.AlertView;
import com.mibelor.app.views.YipiView;
import com.mibelor.app.yipis.YipiDetailsActivity;

import java.util.LinkedList;
import java.util.List;

public class YipisSimpleAdapter<T> extends NewBindAdapter<T> {

    /**
     * Owned by the adapter: add and addMore copy elements in with addAll, so later changes to the
     * caller's list do not show up here.
     */
    private List<T> yipiList = new LinkedList<T>();

    public YipisSimpleAdapter(Context context) {
        super(context);
    }

    @Override
    public int getCount() {
        return yipiList.size();
    }

    @Override
    public T getItem(int position) {
        // Out-of-range positions, including -1, return null instead of throwing.
        return position > -1 && position < yipiList.size() ? yipiList
                .get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Derived only from the position shifted left 31 bits: position 1 gives 2147483648 and
        // position 3 gives 6442450944, so an item's id changes when items before it are added or
        // removed.
        return (long) position << 31;
    }

    @Override
    public View newView(LayoutInflater inflater, int position, ViewGroup parent) {
        YipiView convertView = new YipiView(mContext);
        YipisHolder holder = new YipisHolder();
        holder.userName = (TextView) convertView.findViewById(R.id.user_name);
        holder.distance = (TextView) convertView
                .findViewById(R.id.distance_yipi);
        holder.time = (TextView) convertView.findViewById(R.id.time);
        holder.message = (TextView) convertView.findViewById(R.id.yipi_message);
        holder.userPhoto = (ImageView) convertView.findViewById(R.id.user_photo);
        holder.yipi_frame = (RelativeLayout) convertView.findViewById(R.id.yipi_frame);
        holder.view_more_frame = (RelativeLayout) convertView
                .findViewById(R.id.view_more_frame);
        holder.alert = (AlertView) convertView
                .findViewById(R.id.alert);
        holder.view_more_text = (TextView) convertView
                .findViewById(R.id.view_more_text);
        holder.fav_count = (TextView) convertView.findViewById(R.id.fav_count);
        holder.reply_count = (TextView) convertView
                .findViewById(R.id.reply_count);
        holder.comment_yipi_holder = (RelativeLayout) convertView
                .findViewById(R.id.comment_yipi_holder);
        holder.fav_img = (ImageView) convertView.findViewById(R.id.fav_img);
        holder.reply_img = (ImageView) convertView.findViewById(R.id.reply_img);
        holder.yipi_image = (ImageView) convertView.findViewById(R.id.yipi_image);
        holder.super_yipi_button = (TextView) convertView
                .findViewById(R.id.super_yipis_button);
        holder.message_extra = (TextView) convertView.findViewById(R.id.yipi_message_extra);
        convertView.setTag(holder);
        return convertView;
    }

    @Override
    public void bindView(Object item, int position, View view) {
        // Unchecked cast that holds only when T is Yipi or a subtype; a null item casts without
        // error and takes the placeholder branch.
        final Yipi yipi = (Yipi) item;
        // A null item is drawn as a placeholder Yipi built from null, the context and 1; this
        // adapter always passes false for favourites mode.
        if (yipi == null) {
            ((YipiView) view).setYipi(new Yipi(null, mContext, 1), false, false);
        } else
            ((YipiView) view).setYipi(yipi, false, false);

        // The listener is replaced on every bind, so a recycled view opens the item it currently
        // shows rather than the one it showed before.
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, YipiDetailsActivity.class);
                // For a null item the extra is null, even though the row shows a placeholder.
                intent.putExtra("Yipi", yipi);
                // mContext need not be an Activity, and starting an activity from a non-Activity
                // context requires FLAG_ACTIVITY_NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        });
    }

    /**
     * Null input returns false and leaves the list untouched. An empty list still clears the
     * adapter but returns false, because addAll of nothing reports no change.
     */
    public boolean add(List<T> yipis) {
        boolean ok = false;
        if (yipis != null) {
            this.yipiList.clear();
            ok = this.yipiList.addAll(yipis);
        }
        return ok;

    }

    /**
     * Inserting at index size() appends to the end. Null or empty input returns false, and the
     * list is unchanged.
     */
    public boolean addMore(List<T> yipis) {
        return yipis != null
                && this.yipiList.addAll(yipiList.size(), yipis);
    }

    public void clear() {
        yipiList.clear();
    }

}
