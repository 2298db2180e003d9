/*
 * The controller is fetched per list type through FriendsController.getInstance with the followers
 * flag. It gets this fragment as its UI in onCreate, and its adapter backs the list. Each resume
 * reattaches the controller and reloads. A logged-out user gets a message and no request; a
 * logged-in one triggers getFollowers or getFollowings. onStop tells the controller to stop.
 */
package com.mibelor.app.friends;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.mibelor.app.R;
import com.mibelor.app.basecomponents.BaseFragment;
import com.mibelor.app.profile.controllers.ProfileController;

/**
 * One page of the friends tabs: the users who follow the session user ("followers" argument true)
 * or the users the session user follows (false).
 */
public class FriendsFragment extends BaseFragment {

	private FriendsController friendsController;
	private boolean followers;
	private ListView friendsList;
	private TextView empty;

	public static FriendsFragment newInstance(Bundle args) {
		FriendsFragment fragment = new FriendsFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Missing arguments or a missing key give false, so the default page is followings.
		followers = getArguments() != null && getArguments().getBoolean("followers");
		friendsController = FriendsController.getInstance(getActivity(), followers);
		friendsController.setUi(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_friends, container, false);
		friendsList = (ListView) v.findViewById(R.id.friends);
		empty = (TextView) v.findViewById(R.id.empty);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The empty view shows whenever the adapter has no rows, with the text chosen by refresh.
		friendsList.setEmptyView(empty);
		friendsList.setAdapter(friendsController.getAdapter());
	}

	@Override
	public void onResume() {
		super.onResume();
		friendsController.onResume(this);
		// Runs after the controller holds this fragment again, so the results can reach it.
		refresh();
	}

	@Override
	public void onStop() {
		friendsController.onStop();
		super.onStop();
	}

	@Override
	public void refresh() {
		super.refresh();
		if (!ProfileController.getInstance(getActivity()).isLogged()) {
			empty.setText(R.string.no_logged_friends);
			// No request is sent while logged out; the method returns right after this.
			unsetAllWorkings();
			return;
		}
		empty.setText(R.string.no_friends);
		if (followers) {
			friendsController.getFollowers();
		} else {
			friendsController.getFollowings();
		}
	}
}
