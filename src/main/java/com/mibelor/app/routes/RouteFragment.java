/*
 * Shows the list of routes from the shared RoutesController and turns a buy tap in that list into
 * a callback to the host activity. onCreate fetches the controller singleton and registers this
 * fragment as its UI, and onViewCreated attaches the controller's adapter to the list. Each
 * resume, and each refresh, starts a new route download. While resumed, a local receiver listens
 * for RoutesAdapter.ACTION and calls the activity's OnTaskCompletedListener with "Survey". onPause
 * removes that receiver.
 */
package com.mibelor.app.routes;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.mibelor.app.R;
import com.mibelor.app.basecomponents.BaseFragment;
import com.mibelor.app.common.interfaces.OnTaskCompletedListener;

public class RouteFragment extends BaseFragment {

	public static final String TAG = "RoutesFragment";//default tag for fragment

	private ListView routesList;
	private RoutesController routesController;
	private OnTaskCompletedListener listener;

	public static RouteFragment newInstance(Bundle args) {
		RouteFragment f = new RouteFragment();
		f.setArguments(args);
		return f;
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement OnTaskCompletedListener, or attaching throws
		// ClassCastException; the broadcast receiver below reports through this reference.
		listener = (OnTaskCompletedListener) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The controller is a process-wide singleton, so the adapter and its routes outlive this
		// fragment; setUi lets the controller show and clear progress through
		// setWorking/unsetWorking.
		routesController = RoutesController.getInstance(getActivity());
		routesController.setUi(this);
	}

	@Override
	public void onResume() {
		//Start updates
		super.onResume();

		routesController.onResume(this);
		// The download runs on every resume, so returning to the screen rebuilds the list for the
		// current location.
		getRoutesList();

		if (getActivity() != null) {
			// Registration is paired with the unregister in onPause, so buy taps are only handled
			// while this fragment is resumed.
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
					receiver, new IntentFilter(RoutesAdapter.ACTION));
			
		}
	}

	@Override
	public void onPause() {
		//Stop Updates
		if (getActivity() != null) {
			LocalBroadcastManager.getInstance(getActivity())
					.unregisterReceiver(receiver);
		}

		super.onPause();
	}
	
	@Override
	public void onStop() {
		routesController.onStop();
		super.onStop();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.fragment_route, container, false);
		
		routesList = (ListView) v.findViewById(R.id.routes_list);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The adapter is owned by the controller, so its current contents show at once and later
		// replaceRoutes calls reach this list.
		routesList.setAdapter(routesController.getAdapter());
	}

	@Override
	public void onRefresh() {
		super.onRefresh();

		getRoutesList();
	}

	private void getRoutesList() {
		routesController.downloadRoutes();
	}

	@Override
	public void onDetach() {
		listener = null;
		super.onDetach();
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Call back broadcast
			if (getActivity() != null && isAdded()) {
				// listener is nulled in onDetach, so the attached checks above keep this call to
				// when the activity reference is set.
				listener.onTaskCompleted("Survey");
			}

		}
	};
}
