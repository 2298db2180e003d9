/*
 * Loads a user's social-network friends into two list adapters and follows all of them on request.
 * One request fetches both lists. The first element of the response fills the Facebook adapter and
 * the second fills the Twitter adapter. followAll reads the ids back out of those adapters, so it
 * only sees friends that have already been downloaded. Requests go through the base controller's
 * queue and shared error listener, using the current session's user id and token.
 */
package com.mibelor.app.friends;

import android.content.Context;
import android.widget.ListAdapter;

import com.mibelor.app.basecomponents.BasicController;
import com.mibelor.app.common.interfaces.ListenerId;
import com.mibelor.app.common.interfaces.OnTaskCompletedListener;
import com.mibelor.app.datatypes.User;
import com.mibelor.app.datatypes.UserSessionInfo;
import com.mibelor.app.networkwrappers.GsonRequest;
import com.mibelor.app.networkwrappers.UserWrapper;
import com.mibelor.app.profile.controllers.ProfileController;

import java.util.LinkedList;
import java.util.List;

/**
 * Controller Class for {@link FollowFriendsFragment}
 */
public class FollowFriendsController extends BasicController {

    /**
     * Created lazily by getInstance without synchronization; every call to getInstance replaces
     * its context.
     */
    private static FollowFriendsController followFriendsController;
    private FriendsAdapter friendsTwitterAdapter;
    private FriendsAdapter friendsFacebookAdapter;
    private UserWrapper userWrapper;

    protected FollowFriendsController(Context context) {
        super(context);
        userWrapper = new UserWrapper(mContext);
        // Both adapters are put in follow mode and keep the context given at construction, even
        // after setContext changes mContext.
        friendsFacebookAdapter = new FriendsAdapter(mContext);
        friendsFacebookAdapter.setFollowAdapter(true);
        friendsTwitterAdapter = new FriendsAdapter(mContext);
        friendsTwitterAdapter.setFollowAdapter(true);
    }

    /**
     * Downloads friends from Social Networks and adds them to the Facebook and Twitter adapters
     */
    public void downloadSocialFriends() {
        final UserSessionInfo userinfo = ProfileController.getInstance(mContext).getUserSessionInfo();
        GsonRequest friendsRequest = userWrapper.GetAllSocialFriends(userinfo.getUserId(), userinfo.getToken(), new ListenerId<List<User>[]>() {

            @Override
            public void onResponse(List<User>[] response, int requestId) {
                // onConnectionFinished is called before the null check, so it runs even when the
                // response is null.
                onConnectionFinished(requestId);
                if (response != null) {
                    friendsFacebookAdapter.add(response[0]);
                    friendsTwitterAdapter.add(response[1]);
                    friendsFacebookAdapter.notifyDataSetChanged();
                    friendsTwitterAdapter.notifyDataSetChanged();
                }
            }

        }, basicErrorListenerId);
        addToQueue(friendsRequest);
    }

    /**
     * Sends to server all IDs of users that are downloaded from social networks.
     */
    public void followAll(final OnTaskCompletedListener listener) {
        // Twitter ids are collected before Facebook ones and null items are skipped. Duplicates
        // are not removed, so a friend who appears in both lists is sent twice. With both adapters
        // empty, an empty array is still sent.
        List<String> userIds = new LinkedList<String>();

        for (int i = 0; i < friendsTwitterAdapter.getCount(); i++) {
            User user = friendsTwitterAdapter.getItem(i);
            if (user != null) {
                userIds.add(user.UserId);
            }
        }
        for (int i = 0; i < friendsFacebookAdapter.getCount(); i++) {
            User user = friendsFacebookAdapter.getItem(i);
            if (user != null) {
                userIds.add(user.UserId);
            }
        }

        String[] ids = userIds.toArray(new String[userIds.size()]);
        final UserSessionInfo userInfo = ProfileController.getInstance(mContext).getUserSessionInfo();
        GsonRequest<Object> request = userWrapper.Follow(userInfo.getUserId(), userInfo.getToken(), ids, new ListenerId<Object>() {

            @Override
            public void onResponse(Object object, int requestId) {
                // Only success reaches the listener, always with true; failures go to the shared
                // error listener instead.
                listener.onTaskCompleted(true);
            }
        }, basicErrorListenerId);

        addToQueue(request);

    }

    /**
     * Returns adapter with friends from Facebook
     */
    public ListAdapter getFacebookAdapter() {
        return friendsFacebookAdapter;
    }

    public ListAdapter getTwitterAdapter() {
        return friendsTwitterAdapter;
    }

    /**
     * The first call's context builds the adapters and wrapper; later calls only update mContext.
     */
    public static FollowFriendsController getInstance(Context context) {
        if (followFriendsController == null) {
            followFriendsController = new FollowFriendsController(context);
        }
        followFriendsController.setContext(context);
        return followFriendsController;
    }

    @Override
    public void setContext(Context context) {
        mContext = context;
    }
}
