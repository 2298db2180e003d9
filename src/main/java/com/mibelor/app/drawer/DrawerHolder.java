/*
 * Holds one drawer cell's title, image, background layout and counter views.
 */
package com.mibelor.app.drawer;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class DrawerHolder {
    TextView titleTextView;
    ImageView drawer_image;
    RelativeLayout layout;
    TextView drawer_counter;
}
