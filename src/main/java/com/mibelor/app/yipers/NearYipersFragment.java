/*
 * Shows nearby Yipers in a grid backed by the adapter owned by the shared NearYipersController, so
 * loaded items survive this fragment being recreated. On resume it refreshes when nothing is
 * loaded or App marks neighbors as stale; refresh either asks the controller for a new position or
 * waits for a location fix itself. Scrolling to the end of the grid requests the next page, and
 * tapping an item fetches its Yipi, which comes back through onTaskCompleted and opens
 * YipiDetailsActivity. A tutorial overlay keeps appearing until it has been dismissed once.
 */
package com.mibelor.app.yipers;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ActionViewTarget;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.location.LocationListener;
import com.mibelor.app.App;
import com.mibelor.app.R;
import com.mibelor.app.basecomponents.BaseFragment;
import com.mibelor.app.common.Log;
import com.mibelor.app.common.interfaces.OnTaskCompletedListener;
import com.mibelor.app.datatypes.Yiper;
import com.mibelor.app.datatypes.Yipi;
import com.mibelor.app.location.LocationController;
import com.mibelor.app.views.AlertView;
import com.mibelor.app.yipers.adapters.NearYipersAdapter;
import com.mibelor.app.yipis.YipiDetailsActivity;

/**
 * Fragment showing near persons with Yipis, based on location.
 */
public class NearYipersFragment extends BaseFragment implements OnTaskCompletedListener, LocationListener {
    public static final String TAG = "NearYipersFragment";
    private AlertView alert;
    private GridView near_yipers;
    private LocationController locationController;
    private NearYipersController nearYipersController;
    private NearYipersAdapter nearYipersAdapter;

    /**
     * Creates a new NearYipersFragment instance.
     * 
     * @param arguments
     *            Arguments passed to the new NearYipersFragment.
     * @return A new NearYipersFragment instance.
     */
    public static NearYipersFragment newInstance(Bundle arguments) {
        NearYipersFragment result = new NearYipersFragment();
        // Null arguments leave the fragment without an arguments bundle.
        if (arguments != null) { result.setArguments(arguments); }
        return result;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(this.toString(), "onCreate");
		super.onCreate(savedInstanceState);
        locationController = LocationController.getInstance(getActivity());
        // Both controllers are process-wide singletons, so every new fragment attaches to the same
        // adapter and paging state.
        nearYipersController = NearYipersController.getInstance(getActivity());
        nearYipersController.setUi(this);
	}

    /**
     * @see android.support.v4.app.Fragment#onCreateView(LayoutInflater,
     *      ViewGroup, Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Without this call, onPrepareOptionsMenu would not run for this fragment.
        setHasOptionsMenu(true);
        // Inflate layout
        View view = inflater.inflate(R.layout.fragment_near_yipers, container, false);
        near_yipers = (GridView) view.findViewById(R.id.near_yipers);
        alert = (AlertView) view.findViewById(R.id.alert);
        TextView empty = (TextView) view.findViewById(R.id.empty);
        // The grid is bound to the controller's adapter rather than a new one, so items loaded
        // earlier show at once and pages added by readMore appear here.
        nearYipersAdapter = nearYipersController.getNearYipersAdapter();
        // The GridView shows this TextView whenever the adapter has no items.
        near_yipers.setEmptyView(empty);
        near_yipers.setAdapter(nearYipersAdapter);
        return view;
    }

    /**
     * @see android.app.Fragment#onViewCreated(android.view.View,
     *      android.os.Bundle)
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        near_yipers.setOnScrollListener(new OnYipersScrollListener());
        near_yipers.setOnItemClickListener(new OnYiperClickListener());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.CUR_DEVELOPMENT) {
            showTutorial();
        }
    }

    /**
     * Shows tutorial.
     */
    private void showTutorial() {
        boolean tutorialWatched = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(
                "yipers_tutorial_watched", false);
        // The flag is written only after the overlay has finished hiding, so a tutorial that is
        // never dismissed appears again on the next view.
        if (!tutorialWatched) {
            ActionViewTarget viewTarget = new ActionViewTarget(getActivity(), ActionViewTarget.Type.TITLE);
            new ShowcaseView.Builder(getActivity(), Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
                    .setContentTitle(R.string.yipers_tutorial_title).setContentText(R.string.yipers_tutorial)
                    .setTarget(viewTarget).useDecorViewAsParent().setShowcaseEventListener(new OnShowcaseEventListener() {
                        @Override
                        public void onShowcaseViewHide(ShowcaseView showcaseView) {
                        }

                        @Override
                        public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
                            // The fragment may already be detached when the overlay hides; without
                            // an activity the preferences cannot be reached and the flag stays
                            // false.
                            if (getActivity() != null) {
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("yipers_tutorial_watched", true);
                                // commit writes synchronously, so the flag is stored before the
                                // next check reads it.
                                editor.commit();
                            }
                        }

                        @Override
                        public void onShowcaseViewShow(ShowcaseView showcaseView) {
                        }
                    }).hideOnTouchOutside().build();
        }
    }

    /**
     * @see android.app.Fragment#onResume()
     */
    @Override
    public void onResume() {
        Log.i(this.toString(), "onResume");
        super.onResume();
        nearYipersController.onResume(this);
        // neighborsRefreshed clears the stale flag before refresh runs, even if the reload then
        // has to wait for a location.
        if (!nearYipersController.isDataLoaded() || App.hasToRefreshNeighbors()) {
        	App.neighborsRefreshed();
            refresh();
        }
    }

    @Override
    public void onStop() {
        nearYipersController.onStop();
        super.onStop();
    }

    /**
     * Method to indicate to the ui that data has been received.
     * 
     * @param information
     *            string message, or null to remove any message.
     */
    @Override
    public void setInformation(String information) {
        // alert is null until onCreateView has run, so any message sent before then is dropped.
        if (alert != null) {
            if (information != null) {
                alert.setInformation(information);
            } else {
                alert.close();
            }
        }
    }

    /**
     * Adds menu options.
     * 
     * @param menu
     *            options menu.
     * @see android.support.v4.app.Fragment#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Only refresh and add stay shown; every other item in the menu is hidden and disabled
        // while this fragment prepares it.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            if (menuItem.getItemId() == R.id.action_refresh) {
                menuItem.setEnabled(true);
                menuItem.setVisible(true);
            } else if (menuItem.getItemId() == R.id.action_add) {
                menuItem.setEnabled(true);
                menuItem.setVisible(true);
            } else {
                menuItem.setEnabled(false);
                menuItem.setVisible(false);
            }
        }
    }

    /**
     * Refresh.
     */
    @Override
    public void refresh() {
        super.refresh();
        close();
        // With a location, newPosition reads it again itself. Without one, the fragment rather
        // than the controller waits for a fix, and onLocationChanged then runs refresh again.
        Location location = locationController.getLocation();
        if (location != null) {
            nearYipersController.newPosition();
        } else {
            locationController.addLocationChangedListener(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // A null location is ignored and the fragment keeps listening.
        if (location != null) {
            // Posting to the main looper runs the unregister and the refresh on the UI thread,
            // whichever thread delivers the fix. Unregistering first keeps later fixes from
            // triggering more refreshes.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    locationController.deleteLocationChangedListener(NearYipersFragment.this);
                    refresh();
                }
            });
        }
    }

    /**
     * @param response
     *            A yipi.
     */
    @Override
    public void onTaskCompleted(Object response) {
        // Called from NearYipersController.getYipiFromYiper with its response, which may be null.
        // The work is posted to the main looper and skipped if the fragment has lost its activity
        // by then.
        final Yipi yipi = (Yipi) response;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                if (getActivity() != null) {
                    // A null Yipi shows an error toast instead of opening the details screen.
                    if (yipi != null) {
                        Intent details = new Intent(getActivity(), YipiDetailsActivity.class);
                        details.putExtra("Yipi", yipi);
                        startActivity(details);
                    } else {
                        Toast.makeText(getActivity(), R.string.error_getting_yipi, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    public class OnYiperClickListener implements AdapterView.OnItemClickListener {
        /**
         * Checks element clicked.
         * 
         * @param parent
         *            parent item.
         * @param v
         *            view of clicked yiper.
         * @param position
         *            position of item clicked.
         * @param id
         *            id of the item clicked.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // Every tap is reported as an analytics event, whether or not the tapped position
            // yields a Yiper.
            EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
            // MapBuilder.createEvent().build() returns a Map of event fields and values
            // that are set and sent with the hit.
            easyTracker.send(MapBuilder.createEvent("ButtonClick", // Event category (required)
                    "Neighbors", // Event action (required)
                    "YiperYipiClick", // Event label
                    1L) // Event value
                    .build());
            // The cast holds because the only adapter set on the grid, in onCreateView, is the
            // controller's NearYipersAdapter.
            NearYipersAdapter yipersAdapter = ((NearYipersAdapter) parent.getAdapter());
            if (yipersAdapter != null) {
                Yiper yiper = yipersAdapter.getItem(position);
                if (yiper != null) {
                    nearYipersController.getYipiFromYiper(yiper, NearYipersFragment.this);
                }
            }
        }
    }

    private class OnYipersScrollListener implements AbsListView.OnScrollListener {
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // The next page loads when the last visible cell reaches the end: with
            // firstVisibleItem 10, visibleItemCount 6 and totalItemCount 16, 16 >= 16 triggers
            // readMore. moreToRead starts false, so an empty grid never triggers a read. The
            // isWorking() check stops repeated scroll callbacks from queuing another read while it
            // reports true.
            if ((firstVisibleItem + visibleItemCount >= totalItemCount) && nearYipersController.areMoreToRead()
                    && !isWorking()) {
                nearYipersController.readMore();
            }
        }
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    }
}
