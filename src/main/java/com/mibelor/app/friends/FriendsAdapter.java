/*
 * Backs a list of users in which each row shows a name, a description or a placeholder, an avatar
 * and, when the follow flag is set, a follow/unfollow button. Callers fill the row list through
 * add, addMore, add(User), clear and delete, and getView reads it by position. A button click
 * builds a follow or unfollow request through the user wrapper, using the session id and token
 * from the profile controller, and queues it on the app-wide request queue. The response flips the
 * user's IsFollowed flag and the button label. After changing the contents from another thread,
 * callers can use postDataSetChanged to refresh the list.
 */
package com.mibelor.app.friends;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.mibelor.app.App;
import com.mibelor.app.R;
import com.mibelor.app.common.PhotosController;
import com.mibelor.app.common.interfaces.ErrorListenerId;
import com.mibelor.app.common.interfaces.ListenerId;
import com.mibelor.app.datatypes.User;
import com.mibelor.app.datatypes.UserSessionInfo;
import com.mibelor.app.networkwrappers.GsonRequest;
import com.mibelor.app.networkwrappers.UserWrapper;
import com.mibelor.app.profile.activity.UserProfileActivity;
import com.mibelor.app.profile.controllers.ProfileController;

import java.util.LinkedList;
import java.util.List;

public class FriendsAdapter extends BaseAdapter {
    /**
     * Row data in display order; delete swaps in a new list instead of editing this one in place.
     */
    private List<User> friends;
    private PhotosController photosController;
    private UserWrapper userWrapper;
    ProfileController profileController;
    /**
     * False by default; when true, getView shows the follow button on every row, otherwise it
     * hides it.
     */
    private boolean isFollowAdapter;
    public FriendsAdapter(Context context) {
        friends = new LinkedList<User>();
        isFollowAdapter = false;
        photosController = PhotosController.getInstance(context);
        userWrapper = new UserWrapper(context);
        profileController = ProfileController.getInstance(context);
    }

    @Override
    public int getCount() {
        // Returns 0 if the list reference is null.
        return friends == null ? 0 : friends.size();
    }

    @Override
    public User getItem(int i) {
        // Out-of-range positions, including negative ones, yield null instead of throwing.
        return (i > -1 && i < friends.size()) ? friends.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return i << 31;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        Holder holder;
        // A null view means there is no recycled row, so the layout is inflated and its children
        // are looked up once into a Holder; recycled rows carry their Holder as the tag set
        // further down.
        if (view == null) {
            view = View.inflate(parent.getContext(), R.layout.view_friend, null);
            holder = new Holder();
            holder.avatar = (ImageView) view.findViewById(R.id.friend_avatar);
            holder.user_name = (TextView) view.findViewById(R.id.friend_user_name);
            holder.user_desc = (TextView) view.findViewById(R.id.friend_user_desc);
            holder.follow = (Button) view.findViewById(R.id.follow_button);
        } else {
            holder = (Holder) view.getTag();
        }

        final User friend = getItem(position);

        holder.user_name.setText(friend.Name);
        // A null or empty description falls back to the placeholder string.
        if(friend.Description != null && !friend.Description.isEmpty()) {
            holder.user_desc.setText(friend.Description);
        } else {
            holder.user_desc.setText(R.string.description_empty);
        }
        photosController.set(holder.avatar, friend.UserId, 300);

        // The label follows the current IsFollowed flag, so a recycled row shows the state of the
        // user now bound to it.
        if(isFollowAdapter) {
            if(!friend.IsFollowed) {
                holder.follow.setText(R.string.follow_friend);
            } else {
                holder.follow.setText(R.string.unfollow_friend);
            }
            holder.follow.setVisibility(View.VISIBLE);
            // Replaces any listener left from a previous binding, so the click acts on the friend
            // captured for this position.
            holder.follow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    EasyTracker.getInstance(parent.getContext()).send(MapBuilder
                            .createEvent("ButtonClick", "FollowFriends",	"Follow Friend", 1L).build()
                    );
                    UserSessionInfo info = profileController.getUserSessionInfo();
                    GsonRequest request = null;
                    // The button shows an in-progress label at once. On success IsFollowed is set
                    // and the button gets the opposite label; on failure the prior label comes
                    // back and an error toast appears. These UI updates are skipped when the
                    // parent has no context.
                    if(!friend.IsFollowed) {
                        ((Button)v).setText(R.string.adding);
                        // Follow takes an array of ids, here holding just this one user.
                        request = userWrapper.Follow(info.getUserId(), info.getToken(),
                                new String[]{friend.UserId}, new ListenerId<Object>() {
                            @Override
                            public void onResponse(Object response, int id) {
                                friend.IsFollowed = true;
                                if(parent.getContext() != null) {
                                    Toast.makeText(parent.getContext(), R.string.added_as_friend, Toast.LENGTH_SHORT).show();
                                    ((Button)v).setText(R.string.unfollow_friend);
                                }
                            }
                        }, new ErrorListenerId() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError, int id) {
                                if(parent.getContext() != null) {
                                    ((Button)v).setText(R.string.follow_friend);
                                    Toast.makeText(parent.getContext(), "Error", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else {
                        ((Button)v).setText(R.string.removing);
                        // Unfollow takes a single id rather than an array.
                        request = userWrapper.Unfollow(info.getUserId(), info.getToken(), friend.UserId,
                                new ListenerId<Object>() {
                            @Override
                            public void onResponse(Object response, int id) {
                                friend.IsFollowed = false;
                                if(parent.getContext() != null) {
                                    Toast.makeText(parent.getContext(), R.string.unadded_as_friend, Toast.LENGTH_SHORT).show();
                                    ((Button)v).setText(R.string.follow_friend);
                                }
                            }
                        }, new ErrorListenerId() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError, int id) {
                                if(parent.getContext() != null) {
                                    ((Button)v).setText(R.string.unfollow_friend);
                                    Toast.makeText(parent.getContext(), "Error", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                    // The request runs through the shared app queue; the listeners above fire when
                    // it completes.
                    App.getInstance().addToRequestQueue(request);
                }
            });
        } else {
            holder.follow.setVisibility(View.GONE);
        }

        // Storing the holder on the view lets later recycled calls reach the children without
        // findViewById.
        view.setTag(holder);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EasyTracker.getInstance(parent.getContext()).send(MapBuilder
                        .createEvent("ButtonClick", "Friends",	"Friend Click", 1L).build()
                );
                Intent intent = new Intent(parent.getContext(), UserProfileActivity.class);
                intent.putExtra("userId", friend.UserId);
                // Starting an activity from a context that is not an Activity requires the
                // new-task flag, and the parent's context is not guaranteed to be one.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                parent.getContext().startActivity(intent);
            }
        });

        return view;
    }

    /**
     * Replaces the whole contents, while addMore appends and add(User) inserts at the front. None
     * of these notify the view, so callers must refresh it.
     */
    public void add(List<User> friends) {
        this.friends.clear();
        this.friends.addAll(friends);
    }

    public void addMore(List<User> friends) {
        this.friends.addAll(friends);
    }

    public void add(User friend) {
        friends.add(0, friend);
    }

    public void clear() {
        friends.clear();
    }

    public void setFollowAdapter(boolean isFollowAdapter) {
        this.isFollowAdapter = isFollowAdapter;
    }


    /**
     * Posts notifyDataSetChanged to the main looper, so callers on any thread can trigger the
     * refresh, which has to run on the UI thread.
     */
    public void postDataSetChanged() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Removes every user whose id equals the argument. It returns true whenever the id is non-null
     * and non-empty, even if no user matched; a null or empty id leaves the list alone and returns
     * false.
     */
    public boolean delete(String UserId) {
        if(UserId != null && !UserId.isEmpty()) {
            // Removals go to a copy because removing from the list being iterated would throw
            // ConcurrentModificationException.
            LinkedList<User> copyOfFriends = new LinkedList<User>(friends);
            for (User otherUser : friends) {
                if(otherUser.UserId.equals(UserId)){
                    copyOfFriends.remove(otherUser);
                }
            }
            friends = new LinkedList<User>(copyOfFriends);
            return true;
        }
        return false;
    }


    static class Holder {
        ImageView avatar;
        TextView user_name;
        TextView user_desc;
        Button follow;
    }
}
