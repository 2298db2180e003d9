/*
 * Lists saved drafts and lets the user pick one to keep editing. A CursorLoader reads the drafts
 * content URI ordered by _id ascending, and its cursors are swapped into a DraftsAdapter as they
 * arrive and detached on reset. Tapping a row removes that draft from the provider and passes it
 * to the host activity through DraftListener, which onAttach requires the activity to implement.
 * While this fragment is shown, swipe-to-refresh is off and the options menu items are hidden.
 */
package com.mibelor.app.publish;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mibelor.app.R;
import com.mibelor.app.basecomponents.BaseFragment;
import com.mibelor.app.datatypes.Draft;
import com.mibelor.app.storage.ContentConstants;

public class DraftsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks {

    public static final String TAG = "DraftsFragment";
    /**
     * Loader id checked in onCreateLoader; only this id produces a loader.
     */
    private static final int DRAFT_ID = 54484;
    private ListView draftsView;
    /**
     * The host activity, held from onAttach until onDetach clears it.
     */
    private PublishFragment.DraftListener draftListener;
    private DraftsAdapter draftsAdapter;

    public DraftsFragment() {
    }

    public static DraftsFragment newInstance(Bundle args) {
        DraftsFragment fragment = new DraftsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A failed cast is rethrown with a message naming the activity, so a host without
            // DraftListener fails on attach instead of on the first tap.
            draftListener = (PublishFragment.DraftListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement DraftListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_drafts, container, false);
        draftsView = (ListView) v.findViewById(R.id.draft_list);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSwipeRefreshLayout.setEnabled(false);

        // The adapter starts with no cursor and gets one in onLoadFinished. It must exist before
        // initLoader below, because a loader that already has data may deliver it straight away.
        draftsAdapter = new DraftsAdapter(getActivity(), null, 0);
        draftsView.setAdapter(draftsAdapter);
        draftsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //delete the selected item from the db

                final Draft draft = new Draft((Cursor) draftsAdapter.getItem(position));
                int draftId = draft.getId();

                String[] selectionArgs = {Integer.toString(draftId)};
                ContentResolver contentResolver = getActivity().getContentResolver();
                contentResolver.delete(Uri.parse("content://com.mibelor.app.provider/drafts"),
                        "_id = ?", selectionArgs);

                // The draft was copied out of the cursor before the delete, so its data is still
                // available to the listener after the row is gone from the provider.
                draftListener.onDraftSelected(draft);
            }
        });

        getLoaderManager().initLoader(DRAFT_ID, null, this);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Loops over every item the activity added, so none of them can be used on this screen.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            item.setEnabled(false).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The action bar's up button behaves like the back key.
            case android.R.id.home:
                getActivity().onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        draftListener = null;
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        // Any other id leaves the loader null.
        switch (id) {
            case DRAFT_ID:
                loader = new CursorLoader(getActivity(), Uri.parse("content://com.mibelor.app.provider/drafts"), ContentConstants.DRAFT_PROJECTION, null,
                        null, "_id ASC");
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        // Swaps the new cursor in. (The framework will take care of closing the
        // old cursor once we return.)
        draftsAdapter.swapCursor(cursor);

    }

    @Override
    public void onLoaderReset(Loader loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed. We need to make sure we are no
        // longer using it.
        draftsAdapter.swapCursor(null);
    }
}
