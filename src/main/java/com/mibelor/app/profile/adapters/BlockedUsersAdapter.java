/*
 * Holds its own list, and every row view is built with the UI and this adapter. Removing a user
 * refreshes the list only when something was actually removed.
 */
package com.mibelor.app.profile.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.mibelor.app.common.interfaces.AlertableWorkable;
import com.mibelor.app.datatypes.User;
import com.mibelor.app.views.BlockedUserView;

import java.util.ArrayList;
import java.util.List;

/**
 * The blocked users, one BlockedUserView each. An unblocked user leaves the list through
 * deleteUser.
 */
public class BlockedUsersAdapter extends BaseAdapter {

	private final List<User> users;
	private final AlertableWorkable ui;

	public BlockedUsersAdapter(List<User> users, AlertableWorkable ui) {
		// Copied, so later changes to the caller's list do not show here.
		this.users = new ArrayList<User>(users);
		this.ui = ui;
	}

	public void deleteUser(User user) {
		// remove compares with User.equals and drops only the first match. No match means no
		// refresh.
		if (users.remove(user)) {
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public User getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift when a user is removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled view only if it is a BlockedUserView; loadUser then refills it for
		// this position.
		BlockedUserView view = convertView instanceof BlockedUserView ? (BlockedUserView) convertView
				: new BlockedUserView(parent.getContext(), ui, this);
		view.loadUser(getItem(position));
		return view;
	}
}
