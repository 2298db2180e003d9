/*
 * Holds the child views of one yiper row, so NearYipersAdapter looks them up once and reuses them
 * through the row's tag.
 */
package com.mibelor.app.yipers.adapters;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ViewHolder {
	public TextView userName;
	public TextView time;
	public ImageView userPhoto;
	public LinearLayout yiper_frame;
	public FrameLayout yiper_root_frame;
}
