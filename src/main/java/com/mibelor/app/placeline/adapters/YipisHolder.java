/*
 * Caches the child views of one YipiView row; StandardYipisAdapter stores it as the row's tag so a
 * recycled row reuses them without repeated findViewById lookups.
 */
package com.mibelor.app.placeline.adapters;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mibelor.app.views.AlertView;

public class YipisHolder {
		
		public TextView userName;
		public TextView distance;
		public TextView time;
		public TextView message;
		public ImageView userPhoto;
		public RelativeLayout yipi_frame;
		public RelativeLayout view_more_frame;
		public AlertView alert;
		public TextView view_more_text;
		public TextView fav_count;
		public TextView reply_count;
		public RelativeLayout comment_yipi_holder;
		public ImageView fav_img;
		public ImageView reply_img;
		public ImageView yipi_image; 
		public TextView super_yipi_button;
		public TextView message_extra;
	}
