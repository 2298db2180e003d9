/*
 * Loads the newest yipis from the service into a content provider table and exposes a cursor
 * adapter over them, through one instance shared by the whole process. newRecentYipisLoad replaces
 * every stored row with the first page. When it is asked to, it first counts how many new items
 * lie ahead of the newest one stored by the previous load. getMoreRecentYipisLoad appends the next
 * page, anchored on the adapter's last row. Both responses set the moreRecent flag that
 * hasMoreYipis reads, and the adapter shows nothing until sendCursor hands it a cursor.
 */
package com.mibelor.app.superyipis;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.android.volley.VolleyError;
import com.mibelor.app.basecomponents.BasicController;
import com.mibelor.app.common.Log;
import com.mibelor.app.common.YipisCursorAdapter;
import com.mibelor.app.common.interfaces.ErrorListenerId;
import com.mibelor.app.common.interfaces.ListenerId;
import com.mibelor.app.common.interfaces.OnTaskCompletedListener;
import com.mibelor.app.datatypes.UserSessionInfo;
import com.mibelor.app.datatypes.Yipi;
import com.mibelor.app.networkwrappers.GsonRequest;
import com.mibelor.app.networkwrappers.YipiWrapper;
import com.mibelor.app.profile.controllers.ProfileController;

import java.util.List;

public class NewestYipisController extends BasicController {

    /**
     * Created on the first getInstance call and kept for the rest of the process.
     */
    private static NewestYipisController instance = null;
    /**
     * Tells whether the service reported further pages. It is false until a response says
     * otherwise, and a response carrying no flag resets it to false.
     */
    private Boolean moreRecent = false;

    private YipiWrapper yipiWrapper;
    private YipisCursorAdapter newestYipisAdapter;

    private NewestYipisController(Context context) {
        super(context);
        yipiWrapper = new YipiWrapper(mContext);
        newestYipisAdapter = new YipisCursorAdapter(mContext, null, 0);

        moreRecent = false;
    }

    /**
     * The first caller's context is kept, and the context passed to any later call is ignored.
     */
    public static NewestYipisController getInstance(Context context) {
        if (instance == null)
            instance = new NewestYipisController(context);

        return instance;
    }

    /**
     * Sends the same request as a non-startup recent load, with no completion listener.
     */
    public void newNearYipisLoad(){
        newRecentYipisLoad(false);
    }

    public void newRecentYipisLoad(boolean fromApplicationLoad){
        newRecentYipisLoad(fromApplicationLoad, null);
    }

	/**
	 * Requests the first page for the current session's user. On success the listener gets true
	 * even when the response is null, and onConnectionFinished runs after it. On error,
	 * onConnectionFailed runs before the listener gets false.
	 */
	public void newRecentYipisLoad(final boolean fromApplicationLoad, final OnTaskCompletedListener listener) {
        UserSessionInfo userSessionInfo = ProfileController.getInstance(mContext).getUserSessionInfo();

		GsonRequest<Pair<List<Yipi>, Object>> newRequest = yipiWrapper.GetRecentInspirationYipis(userSessionInfo.getUserId(), userSessionInfo.getToken(),
				new ListenerId<Pair<List<Yipi>, Object>>() {
                    @Override
                    public void onResponse(Pair<List<Yipi>, Object> response, int connectionId) {
                        if (response != null) {
                            if (response.first != null) {
                                // This must run before the stored newest keys are overwritten
                                // below, because it compares this page against the previous load's
                                // first item.
                                if(fromApplicationLoad)
                                    checkNearYipisCount(response.first);

                                SharedPreferences prefs  = PreferenceManager.getDefaultSharedPreferences(mContext);
                                SharedPreferences.Editor editor = prefs.edit();
                                // The first item is stored as the newest one seen. The next load
                                // from the service measures how many yipis arrived after it. An
                                // empty page keeps the stored one.
                                if (!response.first.isEmpty()) {
                                    Yipi yipi = response.first.get(0);
                                    editor.putString("nearRowKey", yipi.RowKey);
                                    editor.putString("nearPartitionKey", yipi.PartitionKey);
                                    editor.commit();
                                }

                                Uri uri = Uri.parse("content://com.mibelor.app.provider/yipis/superyipis/");
                                ContentResolver contentResolver = mContext.getContentResolver();

                                // Clearing the table first makes the insert loop replace the list
                                // rather than add to it. A null page list skips both steps, so the
                                // old rows stay.
                                contentResolver.delete(uri, null, null);

                                for (Yipi newestYipi : response.first) {
                                    ContentValues values = newestYipi.getContentValues(true);
                                    contentResolver.insert(uri, values);
                                }
                            }

                            if(response.second != null) {
                                // The second element is cast to Boolean, so it must hold a Boolean
                                // or null.
                                moreRecent = (Boolean)response.second;
                            }else{
                                moreRecent = false;
                            }
                        }

                        if(listener != null)
                            listener.onTaskCompleted(true);

							onConnectionFinished(connectionId);
						}
					
				}, new ErrorListenerId() {
					@Override
					public void onErrorResponse(VolleyError error,
								int connectionId) {
						onConnectionFailed(connectionId, error.getMessage());
                        if(listener != null)
                            listener.onTaskCompleted(false);
					}
				});

		addToQueue(newRequest);
	}

    /**
     * Writes nearYipisCount from the page. With no stored keys it writes 9. Otherwise the stored
     * item's index in the page equals the number of items ahead of it, so a stored item found at
     * index 3 writes 3.
     */
    private void checkNearYipisCount(List<Yipi> yipis){
    	if(mContext != null) {
    		SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(mContext);
    		String rowKey = prefs.getString("nearRowKey", "");
    		String partitionKey = prefs.getString("nearPartitionKey", "");
    		if(rowKey == null || rowKey.isEmpty() || partitionKey == null || partitionKey.isEmpty()){
    			prefs.edit().putInt("nearYipisCount", 9).commit();
    		}else{
    			int lastPos = 0;
    			int maxPos = 0;
    			boolean found = false;
    			for(Yipi yipi : yipis){
    				// The lastPos > 0 test ignores a match at index 0. An unchanged newest item,
    				// or no match at all, writes nothing and leaves the earlier count.
    				if(yipi.PartitionKey.equals(partitionKey) && yipi.RowKey.equals(rowKey) && lastPos > 0){
    					found = true;
    					maxPos = lastPos;
    					break;
    				}
    				++lastPos;
    			}
    		
    			if(found && maxPos > 0){
    				prefs.edit().putInt("nearYipisCount", maxPos).commit();
    			}
    		}
    	}
    	
    }
	
	/**
	 * Pages forward from the last row the adapter shows, sending that row's PartitionKey and
	 * RowKey as the anchor. Reply rows are added to the table without clearing it. Errors go to
	 * the inherited basicErrorListenerId, and no caller is notified.
	 */
	public void getMoreRecentYipisLoad() {
        UserSessionInfo userSessionInfo = ProfileController.getInstance(mContext).getUserSessionInfo();
        Cursor cursor = (Cursor)newestYipisAdapter.getItem(newestYipisAdapter.getCount() - 1);

        // Nothing is sent unless the row cursor is non-null, has columns, and the adapter holds
        // rows.
        if(cursor != null && cursor.getColumnCount() > 0 && newestYipisAdapter.getCount() > 0){
            final Yipi tempYipi = new Yipi(cursor);
            String partitionKey = tempYipi.PartitionKey;
            String rowKey = tempYipi.RowKey;

            Log.i(this.getClass().getSimpleName(), "PositionId: " + tempYipi.PositionId + " YipiId: " + tempYipi.YipiId);
            Log.i(this.getClass().getSimpleName(), "PartitionKey: " + partitionKey + " RowKey: " + rowKey);

            GsonRequest<Pair<List<Yipi>, Object>> newRequest = yipiWrapper.GetMoreRecentInspirationYipis(partitionKey, rowKey, userSessionInfo.getUserId(), userSessionInfo.getToken(),
                    new ListenerId<Pair<List<Yipi>, Object>>() {
                        @Override
                        public void onResponse(Pair<List<Yipi>, Object> response, int connectionId) {
                            if (response != null) {
                                if(response != null && response.first != null){
                                    ContentResolver contentResolver = mContext.getContentResolver();

                                    Uri uri = Uri.parse("content://com.mibelor.app.provider/yipis/superyipis/");

                                    for(Yipi newestYipi : response.first){
                                        ContentValues values = newestYipi.getContentValues(true);
                                        contentResolver.insert(uri, values);
                                    }
                                }

                                if(response.second != null) {
                                    moreRecent = (Boolean)response.second;
                                }else{
                                    moreRecent = false;
                                }
                            }
                            onConnectionFinished(connectionId);
                        }

                    }, basicErrorListenerId);

	    	addToQueue(newRequest);
        }
	}
	
	public YipisCursorAdapter getAdapter(){
		return this.newestYipisAdapter;
	}

    public Boolean hasMoreYipis(){
        return moreRecent;
    }

    /**
     * True once a swapped-in cursor has at least one row.
     */
    public boolean isDataLoaded() {
        return newestYipisAdapter.getCount() > 0;
    }

    /**
     * swapCursor hands back the replaced cursor without closing it, and that return value is
     * dropped here.
     */
    public void sendCursor(Cursor cursor) {
        newestYipisAdapter.swapCursor(cursor);
    }
}
