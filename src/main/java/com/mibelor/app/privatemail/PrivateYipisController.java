/*
 * Single process-wide instance that loads private yipis page by page and sends new ones, feeding
 * both into one adapter. Requests are built by YipiWrapper with the session user's id and token
 * and queued through addToQueue. Each success callback ends with onConnectionFinished for its
 * connection id, and errors go to basicErrorListenerId. newConversation also records in default
 * SharedPreferences the newest row key and, on a main load, how many new items came before the
 * previously newest one. hasMore reports the flag set by the last page response.
 */
package com.mibelor.app.privatemail;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.mibelor.app.basecomponents.BasicController;
import com.mibelor.app.common.interfaces.ListenerId;
import com.mibelor.app.common.interfaces.OnTaskCompletedListener;
import com.mibelor.app.datatypes.UserSessionInfo;
import com.mibelor.app.datatypes.Yipi;
import com.mibelor.app.networkwrappers.GsonRequest;
import com.mibelor.app.networkwrappers.YipiWrapper;
import com.mibelor.app.privatemail.adapters.PrivateYipisAdapter;
import com.mibelor.app.profile.controllers.ProfileController;

import java.util.ArrayList;
import java.util.List;

public class PrivateYipisController extends BasicController {

    /**
     * Created on the first getInstance call; later calls ignore their context argument.
     */
    private static PrivateYipisController privateYipisController;

    private PrivateYipisAdapter privateYipisAdapter;
    private YipiWrapper yipiWrapper;

    private Context mContext;


    /**
     * Set from the second element of each page response; false when that element is absent.
     */
    private boolean hasMorePrivates = false;

    private PrivateYipisController(Context context) {
        super(context);
        mContext = context;
        privateYipisAdapter = new PrivateYipisAdapter();
        yipiWrapper = new YipiWrapper(mContext);
    }

    public static PrivateYipisController getInstance(Context context) {
        if (privateYipisController == null) {
            privateYipisController = new PrivateYipisController(context);
        }

        return privateYipisController;
    }

    public boolean hasDataLoaded () {
        return privateYipisAdapter.getCount() > 0;
    }

    public PrivateYipisAdapter getAdapter() {
        return privateYipisAdapter;
    }

    /**
     * Loads a page without the new-item counting done for a main load.
     */
    public void newConversation(String lowerLimitRowKey, final OnTaskCompletedListener listener) {
        newConversation(lowerLimitRowKey, listener, false);
    }

    public void newConversation(final String lowerLimitRowKey, final OnTaskCompletedListener listener, final boolean fromMainLoad) {

        ProfileController profileController = ProfileController.getInstance(mContext);
        UserSessionInfo userSessionInfo = profileController.getUserSessionInfo();


        GsonRequest<Pair<List<Yipi>, Object>> request = yipiWrapper.GetPrivateYipis(userSessionInfo.getUserId(),
                userSessionInfo.getToken(), lowerLimitRowKey, new ListenerId<Pair<List<Yipi>, Object>>() {
                    @Override
                    public void onResponse(Pair<List<Yipi>, Object> result, int connectionId) {
                        if (result != null) {
                            if (result.first != null && !result.first.isEmpty()) {
                                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                                // Only a main load counts how many yipis are newer than the stored
                                // row key.
                                if (fromMainLoad) {
                                    String privateRowKey = preferences.getString("privateRowKey", "");
                                    if (!privateRowKey.isEmpty()) {
                                        int index = 0;
                                        for (final Yipi auxYipi : result.first) {
                                            if (auxYipi != null) {
                                                // The index of the previously newest key equals the
                                                // number of new yipis. Example: stored key found at
                                                // index 3 stores privatesNumber 3. A match at index
                                                // 0, or no match, leaves the preference unchanged.
                                                if (auxYipi.RowKey.equals(privateRowKey) && index > 0) {
                                                    preferences.edit().putInt("privatesNumber", index).commit(); // new yipis have appeared, update the preference
                                                    break;
                                                }
                                            }
                                            index++;
                                        }

                                    }
                                }
                                // The first element is treated as the newest. It is stored only
                                // after the count so that the count compares against the previous
                                // key.
                                preferences.edit().putString("privateRowKey", result.first.get(0).RowKey).commit();

                                privateYipisAdapter.addYipis(result.first);
                                if (listener != null) {
                                    // The listener gets true for a later page, when a lower-limit
                                    // key was given, and false for the first load.
                                    listener.onTaskCompleted(!lowerLimitRowKey.isEmpty());
                                }
                            }
                            if (result.second != null) {
                                // The cast expects the second element to be a Boolean.
                                PrivateYipisController.this.hasMorePrivates = (Boolean) result.second;
                            } else {
                                PrivateYipisController.this.hasMorePrivates = false;
                            }
                        }
                        // Runs even for a null result, so the connection is always marked finished
                        // on a response.
                        onConnectionFinished(connectionId);
                    }
                }, basicErrorListenerId);

        addToQueue(request);
    }

    public boolean hasMore() {
        return hasMorePrivates;
    }

    public void sendMessage(String text, final OnTaskCompletedListener listener) {

        ProfileController profileController = ProfileController.getInstance(mContext);
        UserSessionInfo userSessionInfo = profileController.getUserSessionInfo();

        GsonRequest<Yipi> request = yipiWrapper.CreatePrivateYipi(text, userSessionInfo.getUserId(),
                userSessionInfo.getToken(), new ListenerId<Yipi>() {
                    @Override
                    public void onResponse(Yipi result, int connectionId) {
                        // The single created yipi is wrapped in a list because the adapter accepts
                        // lists.
                        List<Yipi> res = new ArrayList<Yipi>(1);

                        res.add(result);

                        privateYipisAdapter.addYipis(res);
                        if (listener != null) {
                            listener.onTaskCompleted(true);
                        }
                        onConnectionFinished(connectionId);
                    }
                }, basicErrorListenerId);

        addToQueue(request);

    }

}
