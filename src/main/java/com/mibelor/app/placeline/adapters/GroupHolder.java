/*
 * Holds a place row's position text, header layout and close button, stored as that row's tag.
 */
package com.mibelor.app.placeline.adapters;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class GroupHolder{
	public RelativeLayout placeLayout;
	public TextView position;
	public ImageView button_close;
	
}
