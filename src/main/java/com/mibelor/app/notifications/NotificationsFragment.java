/*
 * A CursorLoader on the notifications content URI feeds the controller's adapter. Each finished
 * load hands its cursor to sendCursor, and a loader reset hands null. refresh restarts the loader
 * to query again, and onLoadFinished stops the swipe spinner once the new data arrives.
 */
package com.mibelor.app.notifications;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.mibelor.app.R;
import com.mibelor.app.basecomponents.BaseFragment;
import com.mibelor.app.storage.ContentConstants;

/**
 * Lists the stored notifications, newest first. Showing them resets the unread count.
 */
public class NotificationsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Identifies this fragment's loader in its LoaderManager. initLoader and restartLoader must
	 * use the same id.
	 */
	private static final int NOTIFS_LOADER_ID = 105;
	private NotificationsController notificationsController;

	public static NotificationsFragment newInstance(Bundle args) {
		NotificationsFragment fragment = new NotificationsFragment();
		// Null args leave the fragment without arguments.
		if (args != null)
			fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		notificationsController = NotificationsController.getInstance(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_notifications, container, false);
		ListView list = (ListView) v.findViewById(R.id.notifications_list);
		list.setEmptyView(v.findViewById(R.id.empty));
		list.setAdapter(notificationsController.getAdapter());
		// initLoader reuses an existing loader with this id, so a recreated view gets the last
		// cursor without a new query.
		getLoaderManager().initLoader(NOTIFS_LOADER_ID, null, this);
		return v;
	}

	@Override
	public void refresh() {
		super.refresh();
		getLoaderManager().restartLoader(NOTIFS_LOADER_ID, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// No selection: all stored rows, sorted by _id descending, so the largest id comes first.
		return new CursorLoader(getActivity(), Uri.parse(ContentConstants.NOTIFS_URI),
				ContentConstants.NOTIF_PROJECTION, null, null, "_id DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		notificationsController.sendCursor(cursor);
		// The swipe layout may be absent, so it is checked first.
		if (mSwipeRefreshLayout != null)
			mSwipeRefreshLayout.setRefreshing(false);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's hold on the old cursor before the loader closes it.
		notificationsController.sendCursor(null);
	}
}
