/*
 * Fragment base that ties an AlertView for information and error text and a SwipeRefreshLayout
 * spinner to a list of outstanding work ids. setWorking hands out increasing ids and turns the
 * spinner on, unsetWorking removes one id and turns it off, and isWorking reports whether any ids
 * remain. A swipe calls onRefresh, then refresh, which here only closes the alert. onCreate
 * records a screen view in analytics and enables the options menu.
 */
package com.mibelor.app.basecomponents;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.mibelor.app.R;
import com.mibelor.app.common.Log;
import com.mibelor.app.common.interfaces.AlertableWorkable;
import com.mibelor.app.common.interfaces.Refreshable;
import com.mibelor.app.views.AlertView;

import java.util.LinkedList;
import java.util.List;

/**
 * A simple fragment based on alert view
 */
public class BaseFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener, AlertableWorkable, Refreshable {

    String mTag = "BaseFragment";

    protected SwipeRefreshLayout mSwipeRefreshLayout;

    protected AlertView alert;
    /**
     * Ids of pending work; an empty list means the fragment is idle.
     */
    private List<Integer> works = new LinkedList<Integer>();
    /**
     * Last id handed out; starting at 0 makes the first id 1.
     */
    private int baseIndex = 0;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EasyTracker instance = EasyTracker.getInstance(getActivity());
        instance.set("&cd", this.getClass().getSimpleName());
        instance.send(MapBuilder.createAppView().build());
        // Without this, the fragment's onPrepareOptionsMenu would not be called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The layout must contain R.id.refreshable_zone, because the listener is set on it without
        // a null check; the alert may be absent.
        alert = (AlertView) view.findViewById(R.id.alert);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refreshable_zone);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.loading_color1, R.color.loading_color2,
                R.color.loading_color3, R.color.loading_color4);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The second menu item, when present, is forced visible and enabled and kept in the
        // overflow.
        if (menu.size() > 1) {
            MenuItem item = menu.getItem(1);
            item.setEnabled(true).setVisible(true);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        if (!works.isEmpty()) {
            Log.d(getClass().getSimpleName(), "loading");
        } else {
            Log.d(getClass().getSimpleName(), "ready");
        }
    }

    @Override
    public void refresh() {
        close();
    }

    @Override
    public void unsetAllWorkings() {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        // Turns off the spinner and drops every pending id, whoever started them.
        works.removeAll(works);
    }

    @Override
    public String getInformation() {
        return alert != null ? alert.getInformation() : "";
    }

    @Override
    public void setInformation(String info) {
        if (alert != null) {
            alert.setInformation(info);
        }
    }

    @Override
    public void setInformation(int idInfo) {
        if (alert != null) {
            alert.setInformation(idInfo);
        }
    }

    @Override
    public String getError() {
        return alert != null ? alert.getError() : "";
    }

    @Override
    public void setError(String error) {
        if (alert != null) {
            if (error == null) {
                alert.setError(null);
            } else {
                String exceptionToWipe = "com.mibelor.app.networkwrappers.WrapperException: ";
                // Strips the wrapper exception prefix so only its message shows, e.g.
                // "com.mibelor.app.networkwrappers.WrapperException: Timeout" becomes "Timeout".
                error = error.startsWith(exceptionToWipe) ? error.substring(exceptionToWipe.length(),
                        error.length()) : error;
                alert.setError(error);
            }
        }
    }

    @Override
    public void setError(int idError) {

        if (alert != null) {
            alert.setError(idError);
        }
    }

    @Override
    public View findViewById(int resourceId) {
        return alert.findViewById(resourceId);
    }

    @Override
    public void close() {
        if (alert != null) {
            alert.close();
        }
    }

    @Override
    public int setWorking() {
        // If the field is not set yet but the view exists, the layout is looked up from the view.
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(true);
        } else if (getView() != null) {
            mSwipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.refreshable_zone);
            mSwipeRefreshLayout.setRefreshing(true);
        }
        if (works == null) {
            works = new LinkedList<Integer>();
        }
        // Pre-increment makes ids 1, 2, 3 and so on, and the same value is returned so the caller
        // can pass it back to unsetWorking.
        works.add(++baseIndex);
        return baseIndex;
    }

    @Override
    public void unsetWorking(int work) {
        if (mSwipeRefreshLayout == null && getView() != null) {
            mSwipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.refreshable_zone);
        }
        if (mSwipeRefreshLayout != null) {
            // The spinner is turned off on each finish, even if other ids are still listed.
            mSwipeRefreshLayout.setRefreshing(false);
        }
        if (works != null) {
            // Boxing selects List.remove(Object), so unsetWorking(1) removes the value 1 rather
            // than the element at index 1.
            works.remove(Integer.valueOf(work));
        } else {
            works = new LinkedList<Integer>();
        }
    }

    @Override
    public boolean isWorking() {
        return works != null && !works.isEmpty();
    }

    @Override
    public void onRefresh() {
        refresh();
    }
}
