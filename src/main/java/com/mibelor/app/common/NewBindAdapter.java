/*
 * Subclasses supply getItem, newView and bindView, and the final getView ties them together for
 * each row. newView runs only when the list passes no recycled view. bindView then runs for the
 * item at that position on every call.
 */
package com.mibelor.app.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * A list adapter that splits row creation (newView) from row binding (bindView). Rows are created
 * only when there is no view to recycle.
 */
public abstract class NewBindAdapter<T> extends BaseAdapter {

	protected final Context mContext;
	/**
	 * Made once from the constructor's context and handed to every newView call.
	 */
	private final LayoutInflater inflater;

	public NewBindAdapter(Context context) {
		mContext = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public abstract T getItem(int position);

	public abstract View newView(LayoutInflater inflater, int position, ViewGroup parent);

	public abstract void bindView(T item, int position, View view);

	@Override
	public final View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = newView(inflater, position, parent);
		}
		// Binding runs for new and recycled rows alike, so bindView must set every field a row
		// shows, or a recycled row keeps the old item's values.
		bindView(getItem(position), position, view);
		return view;
	}
}
