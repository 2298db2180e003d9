/*
 * Shows a user's profile: a header with photo, bio, counters and follow/block buttons, above a
 * list of that user's written or favourite yipis. UserController downloads the user and their
 * yipis and owns the list adapter. A LoaderManager CursorLoader queries the app's content provider
 * for rows whose UserId matches userId and passes each cursor back to the controller's adapter.
 * The isYipisList flag picks both the loader id and the download path, and header callbacks flip
 * it by restarting the loader. The app-wide flag read by App.hasToRefreshProfile() is set by
 * App.refreshProfile() on several paths and forces a fresh download of cached data.
 */
package com.mibelor.app.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.mibelor.app.App;
import com.mibelor.app.MainActivity;
import com.mibelor.app.R;
import com.mibelor.app.basecomponents.BaseFragment;
import com.mibelor.app.common.Log;
import com.mibelor.app.common.PhotosController;
import com.mibelor.app.common.YipisCursorAdapter;
import com.mibelor.app.common.interfaces.OnPhotoDownloadedListener;
import com.mibelor.app.common.interfaces.OnTaskCompletedListener;
import com.mibelor.app.datatypes.User;
import com.mibelor.app.datatypes.Yipi;
import com.mibelor.app.edit.EditProfileActivity;
import com.mibelor.app.friends.FriendsController;
import com.mibelor.app.notifications.NotifConstants;
import com.mibelor.app.notifications.NotificationsController;
import com.mibelor.app.profile.activity.BlockedUsersActivity;
import com.mibelor.app.profile.controllers.ProfileController;
import com.mibelor.app.profile.controllers.UserController;
import com.mibelor.app.storage.ContentConstants;
import com.mibelor.app.views.YipiView;
import com.mibelor.app.yipis.YipiDetailsActivity;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Profile Fragment loads and shows the user information
 */
public class ProfileFragment extends BaseFragment implements ProfileController.LogoutListener,
        AdapterView.OnItemClickListener, ProfileHeaderView.HeaderListIterationListener, LoaderManager.LoaderCallbacks {
    public final static String TAG = "ProfileFragment";
    /**
     * Loader ids for the written-yipis and favourites queries; onCreateLoader switches on them, so
     * they must differ for restartLoader to swap the query.
     */
    private static final int PROFILE_CURSOR_ID = 189;
    private static final int FAV_YIPIS_ID = 190;

    /**
     * Static, so it is shared by every instance; getBlockDialog builds it lazily with the current
     * activity, and onPause dismisses and nulls it so the next call rebuilds it with a live
     * activity.
     */
    private static AlertDialog blockDialog;
    private ProfileHeaderView header;
    private ListView profileListView;
    private TextView emptyView;
    private YipisCursorAdapter yipisCursorAdapter;
    /**
     * Also set to true by instanceObjects when the requested userId equals the logged-in user's
     * id.
     */
    private boolean isProfile = true; //Indicates this User Profile is Yours or of another user
    private ProfileController profileController;
    private UserController userController;
    /**
     * Replaced with the session user's id on the own profile; used as the loader selection
     * argument and in every controller call.
     */
    private String userId = "";
    /**
     * True shows written yipis, false shows favourites; isAdaptedToFavs is its negation, and it is
     * saved across recreation under "adaptedToFavs".
     */
    private boolean isYipisList = true;
    private PhotosController photosController;
    private OnPhotoDownloadedListener photoDownloadedListener;
    /**
     * Copied from the loaded User and updated only after add or delete succeeds; it decides
     * whether the add_friend button adds or removes.
     */
    private boolean isFriend;
    private ImageButton add_friend;
    private ImageButton block_user;
    /**
     * Registered in onResume for the UPDATE_PROFILE action and unregistered in onStop. On receipt
     * it clears the edit notification and marks the profile stale, so the following refresh
     * downloads again instead of reusing the cached user.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() != null)
                NotificationsController.getInstance(getActivity()).unNotify(NotifConstants.EDIT_ID);
            App.refreshProfile();
            refresh();
        }
    };

    /**
     * The keys stored here are read back in onCreate, so both places must use the same strings.
     */
    public static ProfileFragment newInstance(String userId, boolean isProfile) {
        ProfileFragment f = new ProfileFragment();
        Bundle args = new Bundle();
        args.putString("userId", userId);
        args.putBoolean("isProfile", isProfile);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onRefresh() {
        // Marks the profile stale before delegating, so the next loadUserProfile fetches the user
        // and written yipis from the server.
        App.refreshProfile();
        super.onRefresh();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the listener gets a fallback that only logs, so
        // onLoadingComplete never calls through a null listener.
        try {
            photoDownloadedListener = (OnPhotoDownloadedListener) activity;
        } catch (ClassCastException e) {
            photoDownloadedListener = new OnPhotoDownloadedListener() {
                @Override
                public void onPhotoDownloaded(Bitmap image) {
                    Log.e(getClass().getSimpleName(), "PhotoDownloaded listener could not be attached to Activity\n "
                            + "Make sure activity implements OnPhotoDownloadedListener");
                }
            };
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        if (args != null) {
            userId = args.getString("userId");
            isProfile = args.getBoolean("isProfile");
        }
        // Runs after the arguments are read because it depends on userId and isProfile.
        instanceObjects();
    }

    private void instanceObjects() {
        profileController = ProfileController.getInstance(getActivity());
        profileController.setUi(this);
        photosController = PhotosController.getInstance(getActivity());
        // The own profile shares the main-user controller; any other user gets a fresh controller,
        // and the profile is marked stale.
        if (isProfile) {
            userId = profileController.getUserSessionInfo().getUserId();
            userController = UserController.getMainUserInstance(getActivity());
        } else {
            App.refreshProfile();
            userController = new UserController(getActivity());
        }
        userController.setUi(this);
        // Opening another profile whose id is the logged-in user's turns it into the own profile.
        // The controller chosen above is kept, though, so it stays a separate UserController
        // instead of the main-user instance.
        if (!isProfile && profileController.isLogged() && userId != null
                && userId.equals(profileController.getUserSessionInfo().getUserId())) {
            isProfile = true;
        }

        // The adapter belongs to the controller; onLoadFinished fills it through
        // sendCursorToAdapter rather than handing the cursor to the adapter directly.
        yipisCursorAdapter = userController.getAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.i(TAG, "onCreateView()");
        View v = inflater.inflate(R.layout.fragment_profile, container, false);
        setHasOptionsMenu(true);
        profileListView = (ListView) v.findViewById(R.id.profile_list);
        profileListView.setOnItemClickListener(this);
        emptyView = (TextView) v.findViewById(R.id.empty_view);
        // emptyView must be assigned before this and before switchAdapterToFavs below, since both
        // write to it.
        switchEmptyLabel(emptyView);
        // The header is built in code and the follow/block buttons are looked up inside it rather
        // than in the fragment layout.
        header = new ProfileHeaderView(getActivity(), this);
        add_friend = (ImageButton) header.findViewById(R.id.add_friend);
        block_user = (ImageButton) header.findViewById(R.id.block_user);

        // The favourites state is restored before the loader is started, so initLoader picks
        // FAV_YIPIS_ID. For example, rotating while favourites show saves true,
        // switchAdapterToFavs restarts that loader, and initLoader then reuses it.
        if (savedInstanceState != null) {
            boolean adaptedTofavs = savedInstanceState.getBoolean("adaptedToFavs", false);
            if (adaptedTofavs) {
                switchAdapterToFavs();
            }
        }
        if (isAdaptedToYipis())
            getLoaderManager().initLoader(PROFILE_CURSOR_ID, null, this);
        else
            getLoaderManager().initLoader(FAV_YIPIS_ID, null, this);
        return v;
    }

    /**
     * Picks one of four texts: own or other profile, crossed with favourites or written yipis.
     */
    private void switchEmptyLabel(TextView emptyView) {
        if (isProfile) {
            if (isAdaptedToFavs()) {
                emptyView.setText(getString(R.string.no_fav_yipis));
            } else {
                emptyView.setText(getString(R.string.no_written_yipis));
            }
        } else {
            if (isAdaptedToFavs())
                emptyView.setText(getString(R.string.no_fav_yipis_other));
            else
                emptyView.setText(getString(R.string.no_written_yipis_other));
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        block_user.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              block_user();
                                          }
                                      }
        );

        add_friend.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              // The tracking event is sent before the request; the
                                              // icon and isFriend change only when the callback
                                              // receives a non-null result.
                                              if (!isFriend) {
                                                  EasyTracker.getInstance(getActivity()).send(MapBuilder
                                                          .createEvent("ButtonClick", "ProfileFragment", "Add Friend", 1L)
                                                          .build());
                                                  userController.addFriend(userId, new OnTaskCompletedListener() {
                                                      @Override
                                                      public void onTaskCompleted(Object object) {
                                                          if (object != null) {

                                                              add_friend.setImageResource(R.drawable.ic_unfollow);
                                                              isFriend = true;
                                                          }
                                                      }
                                                  });

                                              } else {
                                                  EasyTracker.getInstance(getActivity()).send(MapBuilder
                                                          .createEvent("ButtonClick", "ProfileFragment", "Remove Friend", 1L)
                                                          .build());

                                                  userController.deleteFriend(userId, new OnTaskCompletedListener() {
                                                      @Override
                                                      public void onTaskCompleted(Object object) {
                                                          if (object != null) {

                                                              add_friend.setImageResource(R.drawable.ic_follow);
                                                              isFriend = false;
                                                              // The friends cache is updated only while attached,
                                                              // since FriendsController needs the activity.
                                                              if (getActivity() != null) {
                                                                  FriendsController.getInstance(getActivity(), false).removeFriend(userId);
                                                              }
                                                          }
                                                      }
                                                  });


                                              }
                                          }
                                      }
        );


        // The header is added as a non-selectable first row, so yipi rows start at position 1,
        // which onItemClick relies on. If a header is already present it is cleared instead of
        // being added twice.
        if (profileListView.getHeaderViewsCount() < 1)
            profileListView.addHeaderView(header, null, false);
        else
            header.clear();
        // Both branches set the same adapter; switching lists changes the cursor the loader
        // delivers, not the adapter.
        if (isAdaptedToYipis()) {
            profileListView.setAdapter(yipisCursorAdapter);
        } else {
            profileListView.setAdapter(yipisCursorAdapter);
        }

        // Shows the empty label whenever the adapter's data changes and holds no rows, which also
        // corrects the visibility set early in the switchAdapterTo methods.
        yipisCursorAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();

                if (yipisCursorAdapter.isEmpty()) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
            }
        });

        ImageView user_photo = header.getUser_photo();
        user_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                EasyTracker.getInstance(getActivity()).send(MapBuilder
                        .createEvent("ButtonClick", "Profile", "UserPhotoClick", 1L)
                        .build());

                // The swipe-refresh spinner runs while the large photo loads and stops on failure,
                // cancel or completion; only completion forwards the bitmap to the host listener.
                photosController.getUserPhotoBig(userId, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {
                        mSwipeRefreshLayout.setRefreshing(true);
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        mSwipeRefreshLayout.setRefreshing(false);
                        photoDownloadedListener.onPhotoDownloaded(bitmap);

                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });

            }
        });
        hideKeyboard();

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume()");
        // Paired with unregisterReceiver in onStop.
        getActivity().registerReceiver(updateReceiver, new IntentFilter("com.mibelor.app.UPDATE_PROFILE"));

        // The controllers are recreated if they are null, using the same own-versus-other choice
        // as instanceObjects.
        if (userController == null) {
            if (isProfile)
                userController = UserController.getMainUserInstance(getActivity());
            else
                userController = new UserController(getActivity());
        }
        userController.onResume(this);
        if (profileController == null) {
            profileController = ProfileController.getInstance(getActivity());
        }
        profileController.onResume(this);

        // A logged-out own profile inside MainActivity goes through onLogout, which clears the
        // view and leaves for drawer item 0. Otherwise paging and the logout listener are attached
        // and data is refreshed.
        if (!profileController.isLogged() && isProfile && getActivity() != null && getActivity() instanceof MainActivity) {
            onLogout();
        } else {
            profileListView.setOnScrollListener(new OnProfileScrollListener());
            profileController.setOnLogoutListener(this);
            refresh();
        }

        // The follow and block buttons appear only on another user's profile while logged in.
        if (!isProfile && profileController.isLogged()) {
            add_friend.setVisibility(View.VISIBLE);
            block_user.setVisibility(View.VISIBLE);
        } else {
            add_friend.setVisibility(View.GONE);
            block_user.setVisibility(View.GONE);
        }

    }

    @Override
    public void onPause() {
        // Removing the scroll listener stops paging downloads while paused; onResume installs a
        // new one.
        profileListView.setOnScrollListener(null);
        // The dialog holds the activity it was built with, so it is dismissed and dropped here,
        // and getBlockDialog rebuilds it later.
        if (blockDialog != null && blockDialog.isShowing())
            blockDialog.dismiss();
        blockDialog = null;
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreateView to restore the favourites list.
        outState.putBoolean("adaptedToFavs", isAdaptedToFavs());

    }

    @Override
    public void onStop() {
        // Undoes the registrations made in onResume and stops both controllers.
        getActivity().unregisterReceiver(updateReceiver);
        profileController.unsetOnLogoutListener(this);
        profileController.onStop();
        userController.onStop();
        super.onStop();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Refresh is always shown; block and edit are shown only on the own profile, and every
        // other item is hidden and disabled. On another user's profile the block menu item stays
        // hidden, so blocking goes through the header button.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (isProfile && item.getItemId() == R.id.action_block_user)
                item.setEnabled(true).setVisible(true);
            else if (item.getItemId() == R.id.action_refresh) {
                item.setEnabled(true);
                item.setVisible(true);
            } else if (item.getItemId() == R.id.action_edit && isProfile) {
                item.setEnabled(true);
                item.setVisible(true);
            } else {
                item.setEnabled(false);
                item.setVisible(false);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_refresh:
                refresh();
                result = true;
                break;
            // On the own profile this opens the blocked-users list through block_user rather than
            // blocking anyone.
            case R.id.action_block_user:
                block_user();
                result = true;
                break;
            case R.id.action_edit:
                EasyTracker.getInstance(getActivity()).send(MapBuilder
                        .createEvent("button", "click", "edit_profile", 1L)
                        .build());
                startActivity(new Intent(getActivity(), EditProfileActivity.class));
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void refresh() {
        super.refresh();
        loadUserProfile();
        hideKeyboard();
    }

    /**
     * Loads the user photo and information, then downloads the written or favourite yipis
     * depending on the list being shown.
     */
    private void loadUserProfile() {
        // Binds the header photo view to userId before loading, then fills the header from cache
        // or from the server.
        hideKeyboard();
        photosController.set(header.getPhoto(), userId);
        User user = userController.getUser();
        // The cached user is taken again from the server while the app-wide refresh flag is set.
        if (user != null && !App.hasToRefreshProfile()) {
            fillUserInformation(user);
        } else {
            userController.loadUserData(userId, new OnTaskCompletedListener() {
                @Override
                public void onTaskCompleted(Object object) {
                    if (object != null) fillUserInformation((User) object);
                    else fillUserInformation(null);
                }

            });
        }
        // The stale flag is passed to App.profileRefreshed() only on the written-yipis path. For
        // example, while favourites show with the flag set, every refresh reloads the user from
        // the server and downloads favourites again, whatever hasFavsLoaded reports.
        if (isAdaptedToYipis()) {
            if (App.hasToRefreshProfile() || !userController.hasDataLoaded()) {
                App.profileRefreshed();
                userController.downloadUserAndYipis(userId);
            }
        } else {
            userController.downloadUserFavorites(userId);
        }

    }

    /**
     * Fills the header with the user information, only while the fragment is attached.
     */
    private void fillUserInformation(User user) {
        // Server callbacks can arrive after the fragment is detached or the view is gone, so
        // nothing is written then; a null user also leaves the header unchanged.
        if (isAdded() && getActivity() != null && user != null && profileListView != null) {

            isFriend = user.IsFriend;
            if (isFriend) {
                add_friend.setImageResource(R.drawable.ic_unfollow);
            } else {
                add_friend.setImageResource(R.drawable.ic_follow);
            }

            this.header.setUser(user.Name);

            String description = user.Description;
            String url = user.Url;
            Integer writtenYipis = user.NumberWrittenYipis;
            Integer placesWritten = user.NumberPlacesWritten;
            Integer placesRead = user.NumberPlacesReaded;
            Integer inspirationYipis = user.NumberInspirationYipis;

            // An empty or null bio shows a placeholder string, a null link becomes empty, and null
            // counters show 0.
            header.setBio((description == null || description.isEmpty()) ? getString(R.string.description_empty) : description);
            header.setLink(url != null ? url : "");
            header.setWrittenYipis(writtenYipis != null ? writtenYipis : 0);
            header.setPlacesWritten(placesWritten != null ? placesWritten : 0);
            header.setPlacesRead(placesRead != null ? placesRead : 0);
            header.setInspirationYipis(inspirationYipis != null ? inspirationYipis : 0);
        }
    }

    private void hideKeyboard() {
        Activity activity = getActivity();
        // Hides the soft keyboard only when a focused view with a window token exists; otherwise
        // this does nothing.
        if (activity != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (inputManager != null && activity.getCurrentFocus() != null && activity.getCurrentFocus().getWindowToken() != null) {
                inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * On another user's profile this shows the block confirmation once, since getBlockDialog
     * returns the same cached instance; on the own profile it opens the blocked-users list.
     */
    private void block_user() {
        if (!isProfile) {
            if (!getBlockDialog().isShowing()) getBlockDialog().show();
        } else {
            if (getActivity() != null) {
                EasyTracker.getInstance(getActivity()).send(MapBuilder
                        .createEvent("button", "click", "bloqued_users", 1L)
                        .build());
                startActivity(new Intent(getActivity(), BlockedUsersActivity.class));
            }
        }
    }

    /**
     * Clears the profile on the main thread once the user has logged out
     */
    @Override
    public void onLogout() {

        // Posting to the main looper lets the logout listener be called from any thread while the
        // views are still touched on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                userController.clear();
                header.clear();
                App.refreshProfile();
                // The cast to MainActivity happens only on the own profile, then drawer item 0 is
                // selected.
                if (isProfile && getActivity() != null)
                    ((MainActivity) getActivity()).onNavigationDrawerItemSelected(0);
            }
        });
    }

    @Override
    public void onLogoutFailed(String error) {
        setError(error);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Position 0 is the header row. For example, i = 0 is ignored and i = 1 opens the first
        // yipi; each row view is expected to be a YipiView.
        if ((i - 1) > -1) {
            Intent intent = new Intent(getActivity(), YipiDetailsActivity.class);
            Yipi myYipi = ((YipiView) view).getYipi();

            EasyTracker.getInstance(getActivity()).send(MapBuilder
                    .createEvent("ButtonClick", "Profile", "UserYipiClick", 1L)
                    .build());
            intent.putExtra("Yipi", myYipi);

            startActivity(intent);
        }
    }

    /**
     * Does nothing if written yipis already show. The empty label is set from the adapter's
     * current contents before the new cursor arrives, and the data-set observer corrects it once
     * the data changes.
     */
    @Override
    public void switchAdapterToYipis() {

        if (!isAdaptedToYipis()) {
            isYipisList = true;
            getLoaderManager().restartLoader(PROFILE_CURSOR_ID, null, this);
            switchEmptyLabel(emptyView);

            if (yipisCursorAdapter.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Mirrors switchAdapterToYipis for favourites; the onLoadFinished that follows calls
     * checkFavs, which starts the first download if needed.
     */
    @Override
    public void switchAdapterToFavs() {

        if (!isAdaptedToFavs()) {
            isYipisList = false;
            getLoaderManager().restartLoader(FAV_YIPIS_ID, null, this);
            switchEmptyLabel(emptyView);
            if (yipisCursorAdapter.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Downloads favourites only while they are displayed and the controller reports none loaded
     * yet, so repeated cursor loads do not request them again.
     */
    public void checkFavs() {
        if (isAdaptedToFavs() && !userController.hasFavsLoaded())
            userController.downloadUserFavorites(userId);
    }

    @Override
    public boolean isAdaptedToYipis() {
        return isYipisList;
    }

    @Override
    public boolean isAdaptedToFavs() {
        return !isYipisList;
    }

    /**
     * Lazily built and cached in the static field until onPause. Confirming blocks the user only
     * when logged in, then shows a toast and finishes the host activity if it is still attached
     * and not finishing; when logged out it only shows a toast. The negative button has no
     * listener and just closes the dialog.
     */
    private AlertDialog getBlockDialog() {
        if (blockDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.block_user);
            builder.setMessage(R.string.blocking_user_text);
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    EasyTracker.getInstance(getActivity()).send(MapBuilder
                            .createEvent("button", "click", "block", 1L)
                            .build());

                    if (profileController.isLogged()) {
                        userController.blockUser(userId, new OnTaskCompletedListener() {

                            @Override
                            public void onTaskCompleted(Object object) {
                                if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {
                                    Toast.makeText(getActivity().getApplicationContext(), R.string.blocked, Toast.LENGTH_SHORT).show();
                                    getActivity().finish();
                                }
                            }
                        });
                    } else if (getActivity() != null) {
                        Toast toast = Toast.makeText(getActivity(), R.string.must_be_logged, Toast.LENGTH_SHORT);
                        toast.show();
                    }

                }
            });

            builder.setNegativeButton(android.R.string.no, null);
            blockDialog = builder.create();
        }
        return blockDialog;
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        CursorLoader result = null;
        // Both queries filter on UserId = userId. Written yipis come newest first by CreationTime,
        // favourites by ascending _id, and an unknown id returns null.
        String[] mArgs = {userId};
        switch (id) {
            case PROFILE_CURSOR_ID:

                result = new CursorLoader(getActivity(), Uri.parse("content://com.mibelor.app.provider/yipis/profile"),
                        ContentConstants.YIPI_PROJECTION, "UserId = ?", mArgs, "CreationTime DESC");
                break;
            case FAV_YIPIS_ID:

                result = new CursorLoader(getActivity(), Uri.parse("content://com.mibelor.app.provider/yipis/fav/"),
                        ContentConstants.YIPI_PROJECTION, "UserId = ?", mArgs, "_id asc");

                break;

        }

        return result;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        if (cursor != null) {
            // The list type is taken from isYipisList, not from the loader id, and passed to the
            // adapter as the boolean. Each favourites cursor also calls checkFavs.
            if (isAdaptedToFavs()) {
                userController.sendCursorToAdapter(cursor, true);
                Log.i(getClass().getSimpleName(), "checkFavs");
                checkFavs();
            }
            else
                userController.sendCursorToAdapter(cursor, false);

        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Passes a null cursor so the adapter stops using the one the loader is releasing.
        userController.sendCursorToAdapter(null, isAdaptedToFavs());
    }



    /**
     * Pages in more rows when the last row comes into view.
     */
    private class OnProfileScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // totalItemCount includes the header row. For example, with 10 rows, firstVisibleItem
            // 5 and 5 visible, 5 + 5 >= 10 and 10 > 6, so more data is requested. Lists of six
            // rows or fewer never page, and because this runs on every scroll callback at the end,
            // only hasMore and hasMoreFavs limit repeat calls.
            if ((firstVisibleItem + visibleItemCount >= totalItemCount) && totalItemCount > 6 && userController != null) {
                if (isAdaptedToYipis() && userController.hasMore())
                    userController.downloadMoreYipis(userId);
                else if (isAdaptedToFavs() && userController.hasMoreFavs())
                    userController.downloadMoreFavs(userId);
            }


        }
    }
}
