/*
 * Binds database cursor rows to YipiView list rows. newView builds a YipiView and caches its child
 * views in a YipisHolder stored as the view's tag. bindView turns the row the cursor is on into a
 * Yipi and hands it to the view. A favourites flag, set through setFavAdapter and false by
 * default, is passed along on every bind.
 */
package com.mibelor.app.common;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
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

public class YipisCursorAdapter extends CursorAdapter {

    /**
     * Passed as the third argument to YipiView.setYipi on every bind, so rows bound after
     * setFavAdapter use the new mode.
     */
    private boolean isFavAdapter = false;

    public YipisCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor,
            ViewGroup parent) {
        // Created in code rather than inflated; the lookups below run right after construction, so
        // they rely on the children existing once the constructor returns.
        YipiView convertView = new YipiView(context);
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
        // Stores the holder as the tag so code that reads it can reach the child views without
        // repeating these lookups.
        convertView.setTag(holder);
        return convertView;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Yipi yipi = null;
        // CursorAdapter positions the cursor before calling bindView, so the Yipi is built from
        // the current row; with no cursor set, yipi stays null.
        if (getCursor() != null) yipi = new Yipi(cursor);
        // Falls back to a placeholder Yipi built from null, the context and 1, so setYipi never
        // receives null.
        if (yipi == null)
            yipi = new Yipi(null, context, 1);
        ((YipiView) view).setYipi(yipi, false, isFavAdapter);
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    public void setFavAdapter(boolean favouriteAdapter) {
        isFavAdapter = favouriteAdapter;
    }

}
