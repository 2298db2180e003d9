/*
 * Shows the yipis of one hashtag in a list. onCreate takes the hashtag from the data URI of the
 * hosting activity's intent, and onResume starts a full load when the adapter is empty. After a
 * full load, the scroll listener asks for further pages while the last response said more exist.
 * Each load reads the current location and the user session; a response replaces the list after a
 * refresh and is appended otherwise. onPause empties the list, so each resume reloads from the
 * start.
 */
package com.mibelor.app.friends;

import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.mibelor.app.R;
import com.mibelor.app.basecomponents.BaseVolleyFragment;
import com.mibelor.app.common.Log;
import com.mibelor.app.common.YipisSimpleAdapter;
import com.mibelor.app.common.interfaces.ListenerId;
import com.mibelor.app.datatypes.UserSessionInfo;
import com.mibelor.app.datatypes.Yipi;
import com.mibelor.app.location.LocationController;
import com.mibelor.app.networkwrappers.GsonRequest;
import com.mibelor.app.networkwrappers.YipiWrapper;
import com.mibelor.app.profile.controllers.ProfileController;

import java.util.List;

/**
 * Fragment que muestra el listado de yipis de un hashtag
 */
public class HastagFragment extends BaseVolleyFragment {
    private static final String TAG = "HastagFragment";

    private ListView hastagList;
    private YipisSimpleAdapter<Yipi> yipisSimpleAdapter;
    /**
     * Holds the hashtag with its leading '#', as cut from the intent URI. It is shown as the
     * title, and the request sends it without the '#'.
     */
    private String tag;
    /**
     * Set from each non-null response. Scrolling to the end fetches another page only while this
     * is true.
     */
    private boolean hasMore = false;
    /**
     * Attached only after a full load succeeds, and detached in onPause.
     */
    private OnHastagnScrollListener listener = new OnHastagnScrollListener();
    private YipiWrapper yipiWrapper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        yipiWrapper = new YipiWrapper(getActivity());

        yipisSimpleAdapter = new YipisSimpleAdapter<Yipi>(getActivity());

        Uri data = getActivity().getIntent().getData();
        if (data != null) {
            String[] spl = data.toString().split("/");

            tag = spl[3];
            tag = tag.substring(tag.indexOf("#"), tag.length());

            Log.d(TAG, tag);
        }

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.fragment_hastag, container, false);

        hastagList = (ListView) v.findViewById(R.id.hastag_list);

        TextView empty = (TextView) v.findViewById(R.id.empty);
        hastagList.setEmptyView(empty);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(getActivity() != null) {
            getActivity().setTitle(tag);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        hastagList.setAdapter(yipisSimpleAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The list is empty on first start and after every onPause, so each resume reloads.
        if (yipisSimpleAdapter.getCount() < 1) {
            refresh();
        }
    }

    /**
     * Descarga el listado de yipis del hashtag
     *
     * @param clear true para vaciar el listado antes de descargar
     */
    private void downloadHastag(final boolean clear) {
        if (clear) {
            yipisSimpleAdapter.clear();
        }

        Location location = LocationController.getInstance(getActivity()).getLocation();

        // Without a known location no request is made, and the list stays as it is (empty after a
        // refresh).
        if (location != null) {
            final UserSessionInfo userInfo = ProfileController.getInstance(getActivity()).getUserSessionInfo();

            // The same fixed date is passed for both date arguments.
            String date = "0001-01-01";

            // The offset sent is the current count minus one: -1 right after a clear, and 7 once
            // eight yipis are shown.
            GsonRequest<Pair<List<Yipi>, Object>> req = yipiWrapper.GetHashtagList(location.getLatitude(),
                    location.getLongitude(),
                    tag.substring(1, tag.length()),
                    date,
                    date,
                    yipisSimpleAdapter.getCount() - 1,
                    8,
                    userInfo.getUserId(),
                    userInfo.getToken(),
                    new ListenerId<Pair<List<Yipi>, Object>>() {
                        @Override
                        public void onResponse(Pair<List<Yipi>, Object> list, int id) {
                            // Runs for every response, also a null one, before the list is
                            // touched.
                            onConnectionFinished(id);

                            if (list != null) {

                                if (clear) {
                                    yipisSimpleAdapter.add(list.first);
                                    // The scroll listener is set only here, so later pages can be
                                    // fetched only after a full load has succeeded.
                                    hastagList.setOnScrollListener(listener);

                                } else {
                                    yipisSimpleAdapter.addMore(list.first);
                                }

                                yipisSimpleAdapter.notifyDataSetChanged();

                                // A missing second value counts as no more pages.
                                hasMore = list.second != null ? (Boolean) list.second : false;
                            }
                        }
                    }, basicErrorListenerId);

            addToQueue(req);

        }
    }

    /**
     * Refresca el listado del hashtag
     */
    @Override
    public void refresh() {
        super.refresh();
        // Skips the load while isWorking() is true, so repeated refreshes don't start parallel
        // loads.
        if (!isWorking()) {
            downloadHastag(true);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Only the refresh and add actions are shown; every other item is hidden and disabled.
            if (item.getItemId() == R.id.action_refresh || item.getItemId() == R.id.action_add) {
                item.setVisible(true).setEnabled(true);
            } else {
                item.setVisible(false).setEnabled(false);
            }
        }
    }

    @Override
    public void onPause() {
        // Emptying the list makes onResume find zero items and reload. Removing the listener stops
        // paging until the next full load.
        yipisSimpleAdapter.clear();
        yipisSimpleAdapter.notifyDataSetChanged();
        hastagList.setOnScrollListener(null);

        super.onPause();
    }

    private class OnHastagnScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Fires once the last item is visible: first 3, 5 visible and 8 in total gives 8 >= 8.
            // It also needs hasMore, and it loads nothing while isWorking() is true, because
            // onScroll is called again on every scroll step.
            if (firstVisibleItem + visibleItemCount >= totalItemCount && hasMore) {
                if (isWorking()) {

                } else {
                    downloadHastag(false);
                }
            }
        }
    }
}
