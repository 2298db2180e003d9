/*
 * Shows the user's Facebook or Twitter friends one list at a time and lets the user follow
 * everyone in both lists. The mode field records which list is visible: 0 for Facebook, 1 for
 * Twitter. Two buttons switch it, and it survives recreation through the saved state. Friends are
 * downloaded once the view exists, into adapters held by the controller. The Follow All menu item
 * sends every downloaded id; on success it shows a toast and finishes the activity.
 */
package com.mibelor.app.friends;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.mibelor.app.R;
import com.mibelor.app.basecomponents.BaseFragment;
import com.mibelor.app.common.interfaces.OnTaskCompletedListener;

public class FollowFriendsFragment extends BaseFragment {

    public static String TAG = "FollowFriendsFragment";

    private ListView followedList;

    private Button twitter, facebook;
    private TextView empty;
    private FollowFriendsController followsController;
    private OnTaskCompletedListener listener;

    private int mode = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Builds its own controller through the package-visible constructor instead of
        // getInstance, so its adapters are not the singleton's.
        followsController = new FollowFriendsController(getActivity());
        followsController.setUi(this);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_follow, container, false);
        followedList = (ListView) v.findViewById(R.id.followed_list);

        twitter = (Button) v.findViewById(R.id.button_twitter);
        facebook = (Button) v.findViewById(R.id.button_facebook);
        empty = (TextView) v.findViewById(R.id.empty);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The empty view shows whenever the selected adapter has no items, for example before the
        // download returns.
        followedList.setEmptyView(empty);

        twitter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each button both records the mode for saving and swaps the list's adapter; the
                // adapters themselves are kept, so switching back shows the same data.
                mode = 1;
                followedList.setAdapter(followsController.getTwitterAdapter());
            }
        });
        facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mode = 0;
                followedList.setAdapter(followsController.getFacebookAdapter());

            }
        });

        // A saved mode takes priority; otherwise the Facebook list is shown first.
        if (savedInstanceState != null && savedInstanceState.containsKey("mode")) {
            mode = savedInstanceState.getInt("mode");
        } else {
            mode = 0;
        }
        followedList.setAdapter(mode == 0 ? followsController.getFacebookAdapter() : followsController.getTwitterAdapter());

        // The listener ignores its data argument and is only set here, so Follow All depends on
        // the view having been created.
        listener = new OnTaskCompletedListener() {

            @Override
            public void onTaskCompleted(Object data) {
                Toast.makeText(getActivity(), R.string.users_added, Toast.LENGTH_SHORT).show();
                getActivity().finish();
            }

        };

        // Every time the view is created, a new download starts into the controller's existing
        // adapters.
        followsController.downloadSocialFriends();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resume and stop are forwarded to the controller alongside the fragment's own lifecycle
        // callbacks.
        followsController.onResume(this);
    }

    @Override
    public void onStop() {
        followsController.onStop();
        super.onStop();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mode", mode);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Only Follow All and Refresh remain visible and enabled; every other menu item is hidden
        // and disabled.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() == R.id.action_follow_all) {
                item.setEnabled(true).setVisible(true);
            } else if (item.getItemId() == R.id.action_refresh) {
                item.setEnabled(true).setVisible(true);
            } else {
                item.setEnabled(false).setVisible(false);
            }
        }
    }

    @Override
    public void refresh() {
        super.refresh();
        // Falls back to the shared singleton only when onCreate has not yet created this
        // fragment's own controller.
        if (followsController == null) {
            followsController=FollowFriendsController.getInstance(getActivity());
        }
        followsController.downloadSocialFriends();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_follow_all:
                // Logs a Follow All click event with value 1 before the follow request is sent.
                EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("ButtonClick", "FollowFriends", "Follow All", 1L).build());
                followsController.followAll(listener);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
}
