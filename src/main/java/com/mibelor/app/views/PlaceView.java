/*
 * Draws the header card for one place group in the placeline, coloured by yipi type. Before the
 * view is attached, the caller must set a GroupHolder tag, call setViews and supply a place,
 * because attaching renders the place through the cached position and close views. Local types
 * show an address or coordinates. Types 3 and above show a global title with a close button that
 * removes the group through PlacelineController.
 */
package com.mibelor.app.views;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.mibelor.app.R;
import com.mibelor.app.datatypes.Place;
import com.mibelor.app.location.LocationController;
import com.mibelor.app.placeline.adapters.GroupHolder;
import com.mibelor.app.placeline.controllers.PlacelineController;

public class PlaceView extends LinearLayout {

    public static final String TAG = "PlaceView";
    /**
     * Selects the card colour and, for values below 3, the local layout; defaults to 1.
     */
    int YipiType = 1;
    LocationController locationController;
    private TextView position;
    private Place place;
    private ImageView button_close;
    /**
     * The close listener reads this at click time, so setGroupPosition takes effect on an existing
     * listener.
     */
    private int groupPosition = 0;

    public PlaceView(Context c, int yipisType, int mGroupPosition) {
        super(c);
        groupPosition = mGroupPosition;
        locationController = LocationController.getInstance(c);
        inflate(c, R.layout.view_place, this);
        YipiType = yipisType;
    }

    public PlaceView(Context c) {
        this(c, 1, 0);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setPlace();
    }

    /**
     * Throws ClassCastException unless the tag is a GroupHolder.
     */
    public void setViews() {
        GroupHolder tag = (GroupHolder) getTag();
        position = tag.position;
        button_close = tag.button_close;
        setPlaceColor(YipiType);
    }

    public void setPlaceColor(int YipiType) {
        this.YipiType = YipiType;
        GroupHolder tag = (GroupHolder) getTag();
        RelativeLayout place_layout = tag.placeLayout;
        // For example, 3 gives the green card, while 1 or any value not listed gives blue.
        switch (YipiType) {
            case 2:
                place_layout.setBackgroundResource(R.drawable.card_orange);
                break;
            case 3:
                place_layout.setBackgroundResource(R.drawable.card_green);
                break;
            case 4:
                place_layout.setBackgroundResource(R.drawable.greycard);
                break;
            default:
                place_layout.setBackgroundResource(R.drawable.card_blue);
                break;
        }
    }

    /**
     * Renders right away, and onAttachedToWindow renders again with the same place.
     */
    public void setPlace(Place place) {
        this.place = place;
        setPlace();

    }

    private void setPlace() {
        if (YipiType < 3) {
            button_close.setVisibility(View.GONE);
            // The stored address is preferred. When it is empty, the coordinates are formatted as
            // floats into the fallback string.
            if (!TextUtils.isEmpty(place.getStringPosition()))
                position.setText(place.getStringPosition());
            else if (getContext() != null)
                position.setText(getContext().getString(
                        R.string.cant_get_address, (float) (place
                        .getPosition().getLatitude()), (float) (place
                        .getPosition().getLongitude())));

        } else {
            // Types 3 and above ignore the place's address and show a fixed title.
            if (getContext() != null)
                position.setText(getContext().getString(R.string.title_yipi_global));
            button_close.setVisibility(View.VISIBLE);
            button_close.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {

                    Tracker myTracker = EasyTracker.getInstance(getContext());
                    myTracker.send(MapBuilder
                            .createEvent("placeline view_place", "close global place", "click",
                                    1L).build());
                    // Removal uses the group index held at click time.
                    PlacelineController.getInstance(getContext()).removePlace(groupPosition);
                }
            });
        }
    }

    public int getGroupPosition() {
        return groupPosition;
    }

    public void setGroupPosition(int groupPosition) {
        this.groupPosition = groupPosition;
    }
}
