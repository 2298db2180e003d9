/*
 * Keeps two shared instances, one for followers and one for followings, and each owns its own
 * FriendsAdapter and UserWrapper. getFollowers and getFollowings fetch the list for the signed-in
 * user from the session info. On response they replace the adapter's contents and refresh it, and
 * errors go to the base controller's shared listener. removeFriend drops a user from the adapter
 * and schedules a refresh on the main thread.
 */
package com.mibelor.app.friends;

import android.content.Context;

import com.mibelor.app.basecomponents.BasicController;
import com.mibelor.app.common.interfaces.ListenerId;
import com.mibelor.app.datatypes.User;
import com.mibelor.app.datatypes.UserSessionInfo;
import com.mibelor.app.networkwrappers.GsonRequest;
import com.mibelor.app.networkwrappers.UserWrapper;
import com.mibelor.app.profile.controllers.ProfileController;

import java.util.List;

public class FriendsController extends BasicController {
    private FriendsAdapter friendsAdapter;
    private UserWrapper userWrapper;

    /**
     * Separate singletons let the followers and following screens keep separate lists and
     * adapters.
     */
    private static FriendsController friendsController;
    private static FriendsController followingController;

    protected FriendsController(Context context) {
        super(context);
        friendsAdapter = new FriendsAdapter(mContext);
        userWrapper = new UserWrapper(mContext);
    }

    public static FriendsController getInstance(Context context, boolean isFriendsController) {
        if (isFriendsController) {
            if(friendsController == null) {
                friendsController = new FriendsController(context);
            }
            // The context is reset on every call, so the instance works with the most recent
            // caller's context.
            friendsController.setContext(context);
            return friendsController;
        } else {
            if(followingController == null) {
                followingController = new FriendsController(context);
            }
            followingController.setContext(context);
            return followingController;
        }
    }

    public void getFollowers() {
        UserSessionInfo info = ProfileController.getInstance(mContext).getUserSessionInfo();
        GsonRequest<List<User>> request = userWrapper.GetFollowers(info.getUserId(), new ListenerId<List<User>>() {
            @Override
            public void onResponse(List<User> response, int id) {
                onConnectionFinished(id);

                friendsAdapter.clear();
                friendsAdapter.add(response);
                friendsAdapter.notifyDataSetChanged();
            }
        }, basicErrorListenerId);
        addToQueue(request);
    }

    public void getFollowings() {
        UserSessionInfo info = ProfileController.getInstance(mContext).getUserSessionInfo();
        GsonRequest<List<User>> request = userWrapper.GetFollowings(info.getUserId(), new ListenerId<List<User>>() {
            @Override
            public void onResponse(List<User> response, int id) {
                onConnectionFinished(id);

                friendsAdapter.clear();
                friendsAdapter.add(response);
                friendsAdapter.notifyDataSetChanged();
            }
        }, basicErrorListenerId);
        addToQueue(request);
    }

    public FriendsAdapter getAdapter() {
        return friendsAdapter;
    }

    public void removeFriend(String UserId) {
        // delete returns false only for a null or empty id, so the refresh is posted whenever an
        // id is given, whether or not it matched.
        if(friendsAdapter.delete(UserId)) {
            friendsAdapter.postDataSetChanged();
        }
    }
}
