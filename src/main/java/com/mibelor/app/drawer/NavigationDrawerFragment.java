/*
 * The host activity must implement NavigationDrawerCallbacks, because onAttach casts it. It must
 * also call setUp before the home button or openDrawer and closeDrawer have any effect. The
 * selected position lives in mCurrentSelectedPosition and survives recreation through the saved
 * state. onCreateView reselects it, firing the callback, every time it builds the list. Positions
 * count the header as 0, matching the ListView's own numbering.
 */
package com.mibelor.app.drawer;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mibelor.app.R;

/**
 * The drawer of the main screen: the user header (position 0, PROFILE) and the sections of
 * NavigationDrawerAdapter (positions 1 onwards). A selection is handed to the host's
 * NavigationDrawerCallbacks with its position, and the placeline (position 1) is shown first.
 */
public class NavigationDrawerFragment extends Fragment {

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    /**
     * Bundle key for the selected position.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    private static final int FIRST_SECTION = 1;

    private NavigationDrawerCallbacks mCallbacks;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private DrawerHeaderView mHeaderView;
    private NavigationDrawerAdapter mAdapter;
    private View mFragmentContainerView;
    /**
     * Defaults to the first section, so a fresh start lands on position 1 rather than on the
     * header.
     */
    private int mCurrentSelectedPosition = FIRST_SECTION;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement the interface.
        mCallbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the last selection so that onCreateView reselects the same position after
            // recreation.
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
        }
        // Needed for this fragment to receive onOptionsItemSelected, and with it the home button.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        mHeaderView = new DrawerHeaderView(getActivity());
        // Added before setAdapter, so the header takes position 0 and the adapter's sections start
        // at 1.
        mDrawerListView.addHeaderView(mHeaderView);
        mAdapter = new NavigationDrawerAdapter(getActivity());
        mDrawerListView.setAdapter(mAdapter);
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        // Fires the callback on every view creation, so the host is told the section again after
        // recreation.
        selectItem(mCurrentSelectedPosition);
        return mDrawerListView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the header photo on each resume, so a changed picture shows.
        mHeaderView.updatePhoto();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    /**
     * Called by the host once its layout is set: the drawer opens and closes from the action bar's
     * home button.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // The drawer's own view; open, close and isDrawerOpen all act on it.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    public void selectItem(int position) {
        mCurrentSelectedPosition = position;
        // getCount includes the header. A position beyond the rows is still stored and reported,
        // but no row is checked.
        if (mDrawerListView != null && position < mDrawerListView.getCount()) {
            mDrawerListView.setItemChecked(position, true);
        }
        // Closes before notifying. Before setUp this does nothing.
        closeDrawer();
        if (mCallbacks != null) {
            // Null after onDetach, so a selection then only updates the stored position.
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    public int getNavigationIndexPosition() {
        return mCurrentSelectedPosition;
    }

    public void changeLocationPing(boolean locked) {
        // Passes the flag to the adapter, which exists only after onCreateView has run.
        mAdapter.setLocked(locked);
    }

    public void openDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }
    }

    public void closeDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home toggles the drawer only after setUp; otherwise the event goes to the superclass.
        if (item.getItemId() == android.R.id.home && mDrawerLayout != null) {
            if (mDrawerLayout.isDrawerOpen(mFragmentContainerView)) {
                closeDrawer();
            } else {
                openDrawer();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }
}
