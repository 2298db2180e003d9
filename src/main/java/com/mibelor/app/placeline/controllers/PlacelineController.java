/*
 * Loads the nearby yipi feed for a position and keeps one shared StandardYipisAdapter in step with
 * it, through a single lazily created controller. A position comes either from a one-shot check
 * point stored in the default SharedPreferences or from LocationController. When no fix exists
 * yet, the controller registers itself as a listener and retries on the next location change. Each
 * position triggers a Read request, whose response is logged to analytics and then split on a
 * serial background task into broadcast, normal and global groups. Handlers or main-thread
 * runnables merge those groups into the adapter. Follow-up pages, deletions, favourite flags and
 * clearing all act on that same adapter, and onStop cancels tasks that are still running.
 */
package com.mibelor.app.placeline.controllers;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.location.LocationListener;
import com.mibelor.app.R;
import com.mibelor.app.basecomponents.BasicController;
import com.mibelor.app.common.YipiTask;
import com.mibelor.app.common.interfaces.ListenerId;
import com.mibelor.app.datatypes.Place;
import com.mibelor.app.datatypes.Position;
import com.mibelor.app.datatypes.UserSessionInfo;
import com.mibelor.app.datatypes.Yipi;
import com.mibelor.app.location.LocationController;
import com.mibelor.app.networkwrappers.GsonRequest;
import com.mibelor.app.networkwrappers.YipiWrapper;
import com.mibelor.app.notifications.NotifConstants;
import com.mibelor.app.placeline.PlacelineFragment;
import com.mibelor.app.placeline.adapters.StandardYipisAdapter;
import com.mibelor.app.placeline.handlers.NormalYipisHandler;
import com.mibelor.app.placeline.handlers.PlusYipisHandler;
import com.mibelor.app.profile.controllers.ProfileController;
import com.mibelor.app.profile.controllers.UserController;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Serves as the LocationListener registered with LocationController, so onLocationChanged
 * re-enters newPosition.
 */
public class PlacelineController extends BasicController implements LocationListener {

    private LocationController locationController;
    /**
     * Single instance handed out by getInstance; it keeps the context from the first call.
     */
    private static PlacelineController placelineController;
    private StandardYipisAdapter yipisAdapter;
    /**
     * Holds the last "view more" flag from a Read or ReadMore response, and is false when the
     * response's second element is null. It is read when normal yipis are handed to
     * NormalYipisHandler, including from the background split task.
     */
    private boolean addViewMore = false;

    private YipiWrapper yipiWrapper;
    private ProfileController profileController;

    /**
     * Holds the latest split task; onStop cancels it only while its status is RUNNING.
     */
    private AsyncTask<Object, Integer, Object> task = null;
    private AsyncTask<Object, Integer, Yipi> favTask = null;

    /**
     * Collects yipis removed through deleteYipiFromPlaces and is never cleared here. It is handed
     * to every NormalYipisHandler built for normal yipis or ReadMore pages.
     */
    private List<Yipi> deletedYipis;

    /**
     * Main-thread handler shared by the global-place runnables. Posts run in the order they were
     * made, and addPlaceYipis relies on that.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());

    /**
     * LocationController and ProfileController come from their getInstance calls, while the
     * wrapper and adapter belong to this instance alone.
     */
    private PlacelineController(Context context) {
        super(context);
        deletedYipis = new LinkedList<>();
        locationController = LocationController.getInstance(mContext);
        profileController = ProfileController.getInstance(mContext);
        yipiWrapper = new YipiWrapper(mContext);
        yipisAdapter = new StandardYipisAdapter();
    }

    /**
     * Creates the instance on the first call only; the context passed on later calls is ignored.
     */
    public static PlacelineController getInstance(Context context) {
        if (placelineController == null)
            placelineController = new PlacelineController(context);
        return placelineController;
    }

    /**
     * Clears the UI's working indicators and cancels the split and favourite tasks if they are
     * running, before BasicController's own stop logic runs.
     */
    public void onStop() {
        if (ui != null)
            ui.unsetAllWorkings();

        if (task != null) {
            if (task.getStatus().equals(AsyncTask.Status.RUNNING))
                task.cancel(true);
        }
        if (favTask != null) {
            if (favTask.getStatus().equals(AsyncTask.Status.RUNNING))
                favTask.cancel(true);
        }
        super.onStop();
    }

    /**
     * Derived from the adapter rather than from a flag, so it turns false again once clear() has
     * taken effect on the main thread.
     */
    public boolean isDataLoaded() {
        return !yipisAdapter.isEmpty();
    }

    /**
     * Also the path taken by onLocationChanged, so it never shows the recommend dialog.
     */
    public void newPosition() {
        newPosition(false);
    }

    /**
     * A stored check point takes priority over the device location and is consumed on use, so it
     * drives one download only. The recommend dialog appears only if showDialog is set, the
     * "recommend" preference (default true) is on, the UI is a PlacelineFragment and that fragment
     * returns a dialog.
     */
    public void newPosition(boolean showDialog) {
        if (mContext != null) {
            SharedPreferences sp = PreferenceManager
                    .getDefaultSharedPreferences(mContext);
            boolean recommend = sp.getBoolean("recommend", true);
            if (sp.contains("checkLatitude") && sp.contains("checkLongitude")) {
                // Coordinates are stored as floats, so precision is limited to float even after
                // widening to double. The default of 0 is not reached here because both keys
                // exist.
                double lat = sp.getFloat("checkLatitude", 0);
                double lon = sp.getFloat("checkLongitude", 0);
                // If either coordinate is exactly 0, the keys stay in place, nothing is downloaded
                // and the device-location branch is not reached. Later calls take the same path
                // for as long as the keys remain.
                if (lat != 0 && lon != 0) {
                    Position checkPosition = new Position(lat, lon, mContext);
                    // Removed before the download, so the next call falls back to the device
                    // location.
                    sp.edit().remove("checkLatitude").remove("checkLongitude")
                            .apply();

                    if (showDialog)
                        if (recommend)
                            if (ui != null)
                                if (ui instanceof PlacelineFragment) {
                                    AlertDialog dialog = ((PlacelineFragment) ui)
                                            .getRecommendDialog();
                                    if (dialog != null)
                                        dialog.show();
                                }

                    downloadYipisIfAvailable(checkPosition);
                }
            } else {
                // With no fix yet, the controller registers and waits. The retry from
                // onLocationChanged uses the no-dialog overload, so a dialog requested now is not
                // shown for that retry.
                Location location = locationController.getLocation();
                if (location == null) {
                    locationController.addLocationChangedListener(this);
                } else {
                    // Unregistered once a fix is used, so later location changes don't start
                    // further downloads.
                    locationController.deleteLocationChangedListener(this);
                    Position position = new Position(location.getLatitude(),
                            location.getLongitude(), mContext);

                    if (showDialog)
                        if (recommend)
                            if (ui != null)
                                if (ui instanceof PlacelineFragment) {
                                    AlertDialog dialog = ((PlacelineFragment) ui)
                                            .getRecommendDialog();
                                    if (dialog != null)
                                        dialog.show();
                                }
                    downloadYipisIfAvailable(position);
                }
            }
        }
    }


    /**
     * Queues a Read for the position using the session's user id and token, and routes errors to
     * basicErrorListenerId. Results arrive later in onResponse, which ends by starting splitYipis.
     */
    private void downloadYipisIfAvailable(final Position position) {
        UserSessionInfo userSessionInfo = profileController
                .getUserSessionInfo();
        final double latitude = position.getLatitude();
        final double longitude = position.getLongitude();

        GsonRequest<Pair<List<Yipi>, Object>> request = yipiWrapper.Read(
                latitude, longitude, userSessionInfo.getUserId(),
                userSessionInfo.getToken(),
                new ListenerId<Pair<List<Yipi>, Object>>() {

                    @Override
                    public void onResponse(Pair<List<Yipi>, Object> response,
                                           int connId) {
                        // Stays empty when the response or its list is null, which makes
                        // splitYipis take its empty path.
                        List<Yipi> yipis = new LinkedList<>();
                        if (response != null) {
                            if (response.first != null) {
                                // Three events carry the same count with the coordinates at
                                // different precision. For a latitude of 40.416775 the labels read
                                // 40.416775, 40.42 and 40.4168.
                                EasyTracker.getInstance(mContext)
                                        .send(MapBuilder
                                                        .createEvent(
                                                                "Yipis",
                                                                "Read",
                                                                String.format(
                                                                        Locale.US,
                                                                        "%f, %f",
                                                                        latitude,
                                                                        longitude),
                                                                (long) response.first
                                                                        .size())
                                                        .build());
                                EasyTracker.getInstance(mContext)
                                        .send(MapBuilder
                                                        .createEvent(
                                                                "Yipis",
                                                                "Read2",
                                                                String.format(
                                                                        Locale.US,
                                                                        "%1$.2f, %2$.2f",
                                                                        latitude,
                                                                        longitude),
                                                                (long) response.first
                                                                        .size())
                                                        .build());
                                EasyTracker.getInstance(mContext)
                                        .send(MapBuilder
                                                        .createEvent(
                                                                "Yipis",
                                                                "Read4",
                                                                String.format(
                                                                        Locale.US,
                                                                        "%1$.4f, %2$.4f",
                                                                        latitude,
                                                                        longitude),
                                                                (long) response.first
                                                                        .size())
                                                        .build());
                                // Copied into a new list, so the later split never works on the
                                // response's own list.
                                yipis = new LinkedList<>(response.first);
                            }

                            // Set before splitYipis starts, so the normal handler for this load
                            // sees this response's flag unless another response overwrites it
                            // first.
                            addViewMore = response.second != null ? (Boolean) response.second
                                    : false;

                            if (mContext != null) {
                                // The publish notification is cancelled on any non-null response,
                                // whether or not it held yipis.
                                NotificationManager notificationManager = (NotificationManager) mContext
                                        .getSystemService(Context.NOTIFICATION_SERVICE);
                                notificationManager
                                        .cancel(NotifConstants.PUBLISH_NOTIF_ID);
                            }
                        }
                        // Connection bookkeeping finishes before the split starts, and that holds
                        // for a null response too.
                        onConnectionFinished(connId);
                        splitYipis(yipis, position);
                    }
                }, basicErrorListenerId);
        addToQueue(request);
    }

    /**
     * From Honeycomb on, this runs on AsyncTask.SERIAL_EXECUTOR, which favTask also uses, so
     * splits and favourite lookups run one at a time in submission order. Each call replaces the
     * task field, so onStop only sees the latest split.
     */
    @SuppressWarnings("unchecked")
    private void splitYipis(final List<Yipi> yipis, final Position position) {
        task = new YipiTask<Object, Integer, Object>(ui) {
            @Override
            protected Object doInBackgroundWithException(Object... arg0) {
                // An empty or null result still runs both handlers with null lists, and the
                // global-place path is skipped entirely.
                if (yipis == null || yipis.isEmpty()) {
                    new PlusYipisHandler(mContext, position, null,
                            yipisAdapter).handle();
                    new NormalYipisHandler(mContext, position, null, null,
                            yipisAdapter, false).handle();
                } else {
                    // Partitioned into three lists so each kind reaches its own handler, and order
                    // within each list follows the response. Broadcast yipis are handled before
                    // normal ones, and global ones only when there are any.
                    final LinkedList<Yipi> normalYipis = new LinkedList<>();
                    final LinkedList<Yipi> broadcastYipis = new LinkedList<>();
                    final LinkedList<Yipi> globalYipis = new LinkedList<>();
                    // Type 2 is broadcast, type 3 is global, anything else is normal
                    for (Yipi cur : yipis) {
                        switch (cur.Type) {
                            case 2:
                                broadcastYipis.add(cur);
                                break;
                            case 3:
                                globalYipis.add(cur);
                                break;
                            default:
                                normalYipis.add(cur);
                        }
                    }

                    //Add broadcast yipis
                    createOrRefloatPlace(broadcastYipis,
                            2, position);
                    //Add normal yipis
                    createOrRefloatPlace(normalYipis, 1,
                            position);
                    //Add global yipis
                    if (globalYipis.size() != 0)
                        createOrRefloatPlace(globalYipis,
                                3, position);
                }
                // Nothing is returned, because the work is done through the handlers and posted
                // runnables.
                return null;
            }

            // Adds nothing beyond YipiTask's own post-execute handling.
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
            }
        };
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            task = task.execute();
        else
            task = task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Type 1 goes to NormalYipisHandler with deletedYipis and the current addViewMore, type 2 goes
     * to PlusYipisHandler, and any other value goes to the global place.
     */
    private void createOrRefloatPlace(LinkedList<Yipi> yipis,
                                      int yipiType, Position position) {
        if (yipiType == 1
                || yipiType == 2) {
            if (yipiType == 1)
                new NormalYipisHandler(mContext, position, yipis,
                        deletedYipis, yipisAdapter, addViewMore).handle();
            else
                new PlusYipisHandler(mContext, position, yipis, yipisAdapter)
                        .handle();
        } else {
            Place place = null;
            // When the adapter reports a global place, group 0 is reused so repeated loads merge
            // into it. For example, a reload with 3 global yipis, 2 of them already shown, queues
            // only the third.
            if (yipisAdapter.containsGlobal())
                place = yipisAdapter.getGroup(0);
            if (place == null)
                place = new Place();

            addPlaceYipis(place, yipis, yipisAdapter);
        }
    }

    /**
     * Filters out yipis the place already holds, using Yipi equality. Duplicates inside the
     * incoming list are not filtered. This runs on the split task's background thread, but the
     * shown place's list is only changed on the main thread, which reads it.
     */
    private void addPlaceYipis(final Place place, List<Yipi> yipis,
                               StandardYipisAdapter adapter) {
        final List<Yipi> toAddList = new LinkedList<>();
        for (Yipi cur : yipis) {
            if (!place.yipis.contains(cur))
                toAddList.add(cur);
        }

        // When nothing is new, only the name and time refresh below.
        if (!toAddList.isEmpty()) {
            // Posted before globalPlaceName, so it runs first.
            handler.post(new Runnable() {
                public void run() {
                    // An earlier load may have added some of them meanwhile.
                    toAddList.removeAll(place.yipis);
                    place.yipis.addAll(toAddList);
                }
            });
        }
        globalPlaceName(place, adapter);
    }

    /**
     * Posted after any add from addPlaceYipis, so place.yipis already includes this load's new
     * entries when it runs. addGlobal is called on every load, including when the place was reused
     * from the adapter.
     */
    private void globalPlaceName(final Place place, final StandardYipisAdapter adapter) {
        handler.post(new Runnable() {
            public void run() {
                place.setStringPosition(mContext
                        .getString(R.string.title_yipi_global));
                // The time comes from the first list entry. For a reused place with existing
                // entries, that is an earlier entry, because new ones are appended after it.
                place.setTime(place.yipis.get(0).CreationTime.getTime());
                adapter.addGlobal(place);
                // Notified on the main thread, right after the place is registered with the
                // adapter.
                adapter.notifyBroadcastChanged();
            }
        });
    }

    /**
     * Loads the page after lastId around the place's position and hands it to handleMore with the
     * caller's adapter, which need not be yipisAdapter.
     */
    public void addMoreYipis(final Place place, String lastId, final StandardYipisAdapter adapter) {
        UserSessionInfo userSessionInfo = profileController
                .getUserSessionInfo();
        final double latitude = place.getPosition().getLatitude();
        final double longitude = place.getPosition().getLongitude();

        GsonRequest<Pair<List<Yipi>, Object>> readMoreYipisRequest = yipiWrapper
                .ReadMore(latitude, longitude, userSessionInfo.getUserId(),
                        userSessionInfo.getToken(), lastId,
                        new ListenerId<Pair<List<Yipi>, Object>>() {

                            @Override
                            public void onResponse(
                                    Pair<List<Yipi>, Object> response, int connId) {
                                // Stays empty when the response or its list is null, and is still
                                // passed to handleMore.
                                List<Yipi> yipis = new LinkedList<>();
                                if (response != null) {
                                    // A null response keeps the previous flag value, and
                                    // handleMore then receives that value.
                                    addViewMore = response.second != null ? (Boolean) response.second
                                            : false;

                                    if (response.first != null) {
                                        // Uses the same three-precision logging as Read, under the
                                        // ReadMore event actions.
                                        EasyTracker.getInstance(mContext)
                                                .send(MapBuilder
                                                                .createEvent(
                                                                        "Yipis",
                                                                        "ReadMore",
                                                                        String.format(
                                                                                Locale.US,
                                                                                "%f, %f",
                                                                                latitude,
                                                                                longitude),
                                                                        (long) response.first
                                                                                .size())
                                                                .build());
                                        EasyTracker.getInstance(mContext)
                                                .send(MapBuilder
                                                                .createEvent(
                                                                        "Yipis",
                                                                        "ReadMore2",
                                                                        String.format(
                                                                                Locale.US,
                                                                                "%1$.2f, %2$.2f",
                                                                                latitude,
                                                                                longitude),
                                                                        (long) response.first
                                                                                .size())
                                                                .build());
                                        EasyTracker.getInstance(mContext)
                                                .send(MapBuilder
                                                                .createEvent(
                                                                        "Yipis",
                                                                        "ReadMore4",
                                                                        String.format(
                                                                                Locale.US,
                                                                                "%1$.4f, %2$.4f",
                                                                                latitude,
                                                                                longitude),
                                                                        (long) response.first
                                                                                .size())
                                                                .build());
                                        // Used as returned, without the copy that the Read path
                                        // makes.
                                        yipis = response.first;
                                    }
                                }
                                onConnectionFinished(connId);
                                // Runs directly in the callback rather than on the serial split
                                // task, after the connection bookkeeping has finished.
                                new NormalYipisHandler(mContext, place.getPosition(), yipis, deletedYipis, adapter, addViewMore).handleMore(place, yipis, addViewMore);
                            }
                        }, basicErrorListenerId);
        addToQueue(readMoreYipisRequest);
    }


    /**
     * Records the yipi in deletedYipis first, so later normal loads receive it. It removes the
     * yipi from the first place whose list contains it, and drops it from the main user's yipis
     * even when no place held it.
     */
    public void deleteYipiFromPlaces(Yipi yipi) {
        deletedYipis.add(yipi);
        List<Place> places = yipisAdapter.getPlaces();
        Place placeWithYipi = null;
        for (Place place : places) {
            List<Yipi> yipis = place.yipis;
            // contains relies on Yipi equality, and the loop stops at the first match, so a yipi
            // present in two places is removed from one only.
            if (!yipis.isEmpty() && yipis.contains(yipi)) {
                placeWithYipi = place;
                break;
            }
        }
        if (placeWithYipi != null) {
            // Removed on the calling thread; only the adapter notification is posted to the main
            // thread.
            placeWithYipi.yipis.remove(yipi);
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                public void run() {
                    yipisAdapter.notifyDataSetChanged();
                }
            });
        }
        UserController.getMainUserInstance(mContext)
                .deleteYipiFromUserYipis(yipi);
    }

    /**
     * Called by LocationController after newPosition registered this listener, and runs the
     * no-dialog reload.
     */
    public void onLocationChanged(Location location) {
        newPosition();
    }

    /**
     * The result comes straight from the adapter's own removal.
     */
    public boolean removePlace(int groupPosition) {
        return yipisAdapter.removePlace(groupPosition);
    }

    public StandardYipisAdapter getYipisAdapter() {
        return yipisAdapter;
    }

    /**
     * Looks the yipi up by YipiId in the background, then sets IsFavourite on the adapter's
     * instance in onPostExecute, so the change lands on what the adapter shows. Nothing changes
     * when the id is not found. A new call replaces favTask, so onStop only cancels the latest
     * lookup.
     */
    public void markAsFavourite(final Yipi yipi, final boolean fav) {
        favTask = new AsyncTask<Object, Integer, Yipi>() {
            @Override
            protected Yipi doInBackground(Object... params) {
                return yipisAdapter.getYipi(yipi.YipiId);
            }

            @Override
            protected void onPostExecute(Yipi result) {
                super.onPostExecute(result);
                if (result != null) {
                    result.IsFavourite = fav;
                    yipisAdapter.notifyDataSetChanged();
                }
            }
        };
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            favTask = favTask.execute();
        else
            favTask = favTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Posted to the main looper, so it runs after runnables already queued there, such as a
     * pending global-place update. It then empties the global, broadcast and remaining data in
     * that order.
     */
    public void clear() {
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            public void run() {
                yipisAdapter.clearGlobal();
                yipisAdapter.clearBroadcast();
                yipisAdapter.clear();
            }
        });
    }

    /**
     * Delegates straight to the adapter on the calling thread, unlike clear().
     */
    public void deleteFromUser(String userId) {
        yipisAdapter.deleteFromUser(userId);
    }
}
