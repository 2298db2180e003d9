package com.mibelor.app.placeline.adapters;

import android.widget.BaseExpandableListAdapter;

/**
 * Base of the placeline's expandable adapters, whose groups are places and whose children are
 * yipis.
 */
public abstract class ExtendedExpandableAdapter extends BaseExpandableListAdapter {

	/**
	 * Removes the place at groupPosition and notifies the change; true when a place was removed.
	 */
	public abstract boolean removePlace(int groupPosition);
}
