/*
 * Manages a user profile screen. It downloads a user's written yipis and favourite yipis, caches
 * them as rows through the app's content provider, and tracks whether the server has more pages of
 * each. Every network method builds a request with a response listener and hands it to addToQueue.
 * Every listener ends by calling onConnectionFinished with the request id. One YipisCursorAdapter
 * shows whichever cursor was last passed to sendCursorToAdapter, and the paging methods read that
 * adapter's row count or last row to build the next request. Loading a user's details, blocking,
 * following and unfollowing use the same session id and token pattern.
 */
package com.mibelor.app.profile.controllers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.util.Pair;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.mibelor.app.App;
import com.mibelor.app.R;
import com.mibelor.app.basecomponents.BasicController;
import com.mibelor.app.common.YipisCursorAdapter;
import com.mibelor.app.common.interfaces.ListenerId;
import com.mibelor.app.common.interfaces.OnTaskCompletedListener;
import com.mibelor.app.datatypes.User;
import com.mibelor.app.datatypes.UserSessionInfo;
import com.mibelor.app.datatypes.UserWithWrittenYipis;
import com.mibelor.app.datatypes.Yipi;
import com.mibelor.app.location.LocationController;
import com.mibelor.app.networkwrappers.GsonRequest;
import com.mibelor.app.networkwrappers.UserWrapper;
import com.mibelor.app.networkwrappers.YipiWrapper;
import com.mibelor.app.placeline.controllers.PlacelineController;

import java.util.List;

public class UserController extends BasicController {
	/**
	 * Shared instance handed out by getMainUserInstance. The constructor is public, so other
	 * instances can still be created with their own state.
	 */
	private static UserController userController;
	private User user;
	private Context mContext= null;
	/**
	 * Paging flag for written yipis, taken from the Boolean in the second element of each response
	 * pair.
	 */
	private boolean hasMore=false;
	/**
	 * Paging flag for favourites, set the same way as hasMore but only by the favourite downloads.
	 */
	private boolean hasMoreFavs=false;
	/**
	 * Holds only the yipis from the most recent response; each download overwrites it.
	 */
	private List<Yipi> userYipis;
	private YipiWrapper yipiWrapper;
	/**
	 * One adapter serves both the profile list and the favourites list. Its count and last row
	 * drive the follow-up page requests.
	 */
	private YipisCursorAdapter yipisCursorAdapter;
	private UserWrapper userWrapper;
	
	
	public UserController(Context context) {
		super(context);
		mContext=context;
		yipiWrapper=new YipiWrapper(mContext);
		userWrapper=new UserWrapper(mContext);
		yipisCursorAdapter=new YipisCursorAdapter(mContext, null, 0);
	}
	
	/**
	 * Created on the first call only, so the context from that first call is kept and later
	 * context arguments are ignored.
	 */
	public static UserController getMainUserInstance(Context context){
		if(userController==null){
			userController=new UserController(context);
		}
		return userController;
	}
	/**
	 * Download user and its yipis
	 */
	public void downloadUserAndYipis(final String userId){	
		// The session's user id and token go with the request, while userId names the profile
		// being fetched.
		final UserSessionInfo sessionInfo= ProfileController.getInstance(mContext).getUserSessionInfo();
		GsonRequest<Pair<UserWithWrittenYipis, Object>> userAndYipisReq = yipiWrapper.GetByUser(userId, sessionInfo.getUserId(), sessionInfo.getToken(), new ListenerId<Pair<UserWithWrittenYipis, Object>>() {
            @Override
            public void onResponse(final Pair<UserWithWrittenYipis, Object> user, int id) {
            	//handle user
            	if(user!=null){
            		//delete all previous user yipis
            		//insert user yipis
            		if(user.first!=null){
	            		userYipis=user.first.Yipis;
	            		String where = "UserId = ?";
	        			String[] selectionArgs = {userId};
	        			ContentResolver cr = mContext.getContentResolver();
	            		Uri uri = Uri.parse("content://com.mibelor.app.provider/yipis/profile");
	            		// Old rows for this user are deleted only when the new page has at least
	            		// one yipi. An empty page leaves the cached rows in place, and with
	            		// nothing to insert the cache is unchanged.
	            		if(!userYipis.isEmpty()){
	            			@SuppressWarnings("unused")
	    					int deletedRows = cr.delete(uri, where, selectionArgs);
	        			}
	            		for(final Yipi yipi: userYipis){
	            			if(yipi!=null){
	                			ContentValues values=yipi.getContentValues();
	                			// Each row is tagged with the viewed user's id so the "UserId = ?"
	                			// delete finds it on the next refresh.
	                			values.put("UserId", userId);
	                			cr.insert(uri, values);
                			}
	            		}
            		}
            		//remember whether the server has a next page
            		Boolean playWithMe=(user.second!=null)? (Boolean) user.second: false;
            		setHasMore(playWithMe);
            	}
            	else{
            		setHasMore(false);
            	}
            	// Only this first-page download signals a profile refresh; the follow-up page
            	// download does not.
            	App.profileRefreshed();
                onConnectionFinished(id);
            }
        }, basicErrorListenerId);
        addToQueue(userAndYipisReq);
	}
	/**
	 * Download user favorite yipis
	 */
	public void downloadUserFavorites(final String userId){
		final UserSessionInfo sessionInfo= ProfileController.getInstance(mContext).getUserSessionInfo();
		LocationController controller=LocationController.getInstance(mContext);
		android.location.Location location= controller.getLocation();
		// Without a known location no request is queued, and the favourites flag keeps its
		// previous value.
		if (location!=null){
		// Longitude is passed before latitude, and 0 is passed in the argument where
		// downloadMoreFavs passes the adapter's row count.
		GsonRequest<Pair<List<Yipi>, Object>> userFavsReq = userWrapper.GetFavouriteYipis(userId, sessionInfo.getUserId(), sessionInfo.getToken(), location.getLongitude(), location.getLatitude(), 0,  new ListenerId<Pair<List<Yipi>, Object>>() {
            @Override
            public void onResponse(final Pair<List<Yipi>, Object> yipis, int id) {
            	if(yipis!=null){
            		List<Yipi> receivedYipis = yipis.first;
            		if(yipis.first!=null){	
            			ContentResolver cr = mContext.getContentResolver();
                		Uri uri = Uri.parse("content://com.mibelor.app.provider/yipis/fav/");
                		// The delete applies the same rule as for profile yipis: cached favourites
                		// are replaced only when the new list is non-empty.
                		if(!receivedYipis.isEmpty()){
                			@SuppressWarnings("unused")
        					int deletedRows = cr.delete(Uri.parse("content://com.mibelor.app.provider/yipis/fav/"), "UserId = ?", new String[]{userId});
            			}
	            		//insert user favourite yipis
	            		for(final Yipi yipi: receivedYipis){
	            			if(yipi!=null){
	                			ContentValues values=yipi.getContentValues();
	                			values.put("UserId", userId);
	                			// OwnerUserId is stored so that blockUser can later remove
	                			// favourites written by a blocked user.
	                			values.put("OwnerUserId", yipi.OwnerUserId);
	                			cr.insert(uri, values);
                			}
	            		}
            		}
            		//remember whether the server has a next page
            		Boolean playWithMe=(yipis.second!=null)? (Boolean) yipis.second: false;
            		setHasMoreFavs(playWithMe);
            	}
            	else{
            		setHasMoreFavs(false);
            	}
                onConnectionFinished(id);
            }
        }, basicErrorListenerId);
        addToQueue(userFavsReq);
		}
        
	}
	/**
	 * Download more yipis
	 */
	public void downloadMoreYipis(final String userId){
		final UserSessionInfo sessionInfo= ProfileController.getInstance(mContext).getUserSessionInfo();
		String myId=userId;
		// An empty userId means the signed-in user's own id is used in the request.
		if(userId.isEmpty()){
			myId=sessionInfo.getUserId();
		}
		// The last row currently in the adapter is turned into a Yipi. Its id tells the server
		// where to continue, so the adapter must already hold at least one row.
		int size= yipisCursorAdapter.getCount();
		Yipi yipi =new Yipi((Cursor)yipisCursorAdapter.getItem(size-1));
		String lastYipi= yipi.YipiId;

		GsonRequest<Pair<UserWithWrittenYipis, Object>> userMoreReq = yipiWrapper.GetByUserMore(myId, sessionInfo.getUserId(), sessionInfo.getToken(), lastYipi, new ListenerId<Pair<UserWithWrittenYipis, Object>>() {
            @Override
            public void onResponse(final Pair<UserWithWrittenYipis, Object> user, int id) {
            	//handle user
            	if(user!=null){
            		//insert user yipis
            		if(user.first!=null){
	            		// No delete happens here. The next page is appended to the rows the first
	            		// download stored.
	            		userYipis=user.first.Yipis;
	        			ContentResolver cr = mContext.getContentResolver();
	            		Uri uri = Uri.parse("content://com.mibelor.app.provider/yipis/profile");
	            		for(final Yipi yipi: userYipis){
	            			if(yipi!=null){
	                			ContentValues values=yipi.getContentValues();
	                			values.put("UserId", userId);
	            				cr.insert(uri, values);
                			}
	            		}
            		}
            		//remember whether the server has a next page
            		Boolean playWithMe=(user.second!=null)? (Boolean) user.second: false;
            		setHasMore(playWithMe);
            	}
            	else{
            		setHasMore(false);
            	}
                onConnectionFinished(id);
            }
        }, basicErrorListenerId);
        addToQueue(userMoreReq);
	}
	/**
	 * Download more users favs
	 */
	public void downloadMoreFavs(final String userId){
		final UserSessionInfo sessionInfo= ProfileController.getInstance(mContext).getUserSessionInfo();
		String myId=userId;
		if(userId.isEmpty()){
			myId=sessionInfo.getUserId();
		}
		// The adapter's current row count goes in the argument where downloadUserFavorites sends
		// 0. For example, with 20 favourites shown, 20 is sent.
		final int loaderId=yipisCursorAdapter.getCount();
		LocationController controller=LocationController.getInstance(mContext);
		android.location.Location location= controller.getLocation();
		if (location!=null){
		GsonRequest<Pair<List<Yipi>, Object>> userFavsReq = userWrapper.GetFavouriteYipis(myId, sessionInfo.getUserId(), sessionInfo.getToken(), location.getLongitude(), location.getLatitude(), loaderId,  new ListenerId<Pair<List<Yipi>, Object>>() {
            @Override
            public void onResponse(final Pair<List<Yipi>, Object> yipis, int id) {
            	if(yipis!=null){
            		List<Yipi> receivedYipis = yipis.first;
            		if(yipis.first!=null){	
	            		//insert user favourite yipis
            			ContentResolver cr = mContext.getContentResolver();
                		Uri uri = Uri.parse("content://com.mibelor.app.provider/yipis/fav/");
	            		for(final Yipi yipi: receivedYipis){
	            			if(yipi!=null){
	                			ContentValues values=yipi.getContentValues();
	    	        			values.put("UserId", userId);
	    	        			values.put("OwnerUserId", yipi.OwnerUserId);
	            				cr.insert(uri, values);
                			}
	            		}
            		}
            		//remember whether the server has a next page
            		Boolean playWithMe=(yipis.second!=null)? (Boolean) yipis.second: false;
            		setHasMoreFavs(playWithMe);
            	}
            	else{
            		setHasMoreFavs(false);
            	}
                onConnectionFinished(id);
            }
        }, basicErrorListenerId);
        addToQueue(userFavsReq);
		}
        
	}
	/**
	 * Load user data
	 */
	public void loadUserData(String userId, final OnTaskCompletedListener listener){
	        final UserSessionInfo sessionInfo= ProfileController.getInstance(mContext).getUserSessionInfo();
	        // A new local UserWrapper is created here instead of the field, and it hides the field
	        // inside this method.
	        UserWrapper userWrapper = new UserWrapper(mContext);
	        GsonRequest<User> userReq = userWrapper.GetUser(sessionInfo.getUserId(), sessionInfo.getToken(), userId, new ListenerId<User>() {
	            @Override
	            public void onResponse(final User apiUser, int id) {
	                // The connection is marked finished before the null check, so a null user
	                // still ends the request but the listener is not called.
	                onConnectionFinished(id);

	                // Only a non-null result replaces the cached user that getUser and hasUser
	                // read.
	                if (apiUser != null) {
	                    user = apiUser;
	                    listener.onTaskCompleted(user);
	                }
	            }
	        }, basicErrorListenerId);
	        addToQueue(userReq);
	 }

	/**
	 * Returns the user cached by loadUserData, or null if none has loaded or clear has run.
	 */
	public User getUser(){
		if(user!=null){
			return user;
		}
		return null;
	}
	public void deleteYipiFromUserYipis(Yipi yipi){
		// Both YipiId and PositionId must match, so only that one cached profile row is removed.
		String where = "YipiId = ? AND PositionId = ?";

		String[] selectionArgs = {yipi.YipiId, yipi.PositionId};
		ContentResolver cr = mContext.getContentResolver();
		Uri uri = Uri.parse("content://com.mibelor.app.provider/yipis/profile");
		@SuppressWarnings("unused")
		int deletedRows = cr.delete(uri, where , selectionArgs);
	}
	public YipisCursorAdapter getAdapter(){
		return yipisCursorAdapter;
	}
	/**
	 * Drops the cached user and yipis, then deletes every row flagged as a profile or favourite
	 * yipi, whatever user it belongs to. It finishes by asking the app to refresh the profile.
	 */
	public void clear(){
		userYipis=null;
		user=null;
		ContentResolver cr = mContext.getContentResolver();
		@SuppressWarnings("unused")
		int deletedRows = cr.delete(Uri.parse("content://com.mibelor.app.provider/yipis/profile"), "IsProfileYipi = 1 OR IsFavourite = 1", null);
		App.refreshProfile();
	}
	/**
	 * Checks the same shared adapter as hasDataLoaded, so both return true whenever the current
	 * cursor has rows, whether it holds favourites or profile yipis.
	 */
	public boolean hasFavsLoaded() {
		if(yipisCursorAdapter.getCount()>0){
			return true;
		}
		return false;
	}
	public boolean hasDataLoaded() {
		if(yipisCursorAdapter.getCount()>0){
			return true;
		}
		return false;
	}
	public Boolean hasMore() {
		return hasMore;
	}
	/**
	 * Takes a Boolean object, so passing null would fail when it is unboxed into the primitive
	 * field.
	 */
	public void setHasMore(Boolean hasMore){
		this.hasMore=hasMore;
	}
	public void setHasMoreFavs(boolean hasMore) {
		this.hasMoreFavs=hasMore;
	}
	public boolean hasMoreFavs() {
		return hasMoreFavs;
	}
	public void blockUser(final String userId, final OnTaskCompletedListener listener) {
		// The analytics event is sent before the request is queued, so it is recorded even if the
		// block request later fails.
		EasyTracker easyTracker = EasyTracker.getInstance(mContext);
		easyTracker.send(MapBuilder
			.createEvent("button",     // Event category (required)
		             "click",  // Event action (required)
		             "BlockUser",   // Event label
		             1L)            // Event value
		.build()
		);
		final UserSessionInfo sessionInfo= ProfileController.getInstance(mContext).getUserSessionInfo();
		GsonRequest<Object> blockUserReq = userWrapper.Block(sessionInfo.getUserId(), sessionInfo.getToken(), userId, new ListenerId<Object>() {
            @Override
            public void onResponse(final Object apiUser, int id) {
            	// The listener is optional here and is told about completion before the local
            	// cleanup runs.
            	if(listener!=null){
            		listener.onTaskCompleted(null);
            	}
            	// Removes the blocked user's content from the local caches: favourites they wrote
            	// (matched by OwnerUserId), super yipis, near yipis, and their entries in the
            	// placeline controller.
            	ContentResolver cr = mContext.getContentResolver();
            	@SuppressWarnings("unused")
				int deletedRows = cr.delete(Uri.parse("content://com.mibelor.app.provider/yipis/fav/"), "OwnerUserId = ?", new String[]{userId});
            	deletedRows = cr.delete(Uri.parse("content://com.mibelor.app.provider/yipis/superyipis/"), "userId = ?", new String[]{userId});
            	deletedRows = cr.delete(Uri.parse("content://com.mibelor.app.provider/nearyipi/"), "userId = ?", new String[]{userId});
            	PlacelineController.getInstance(mContext).deleteFromUser(userId);
                onConnectionFinished(id);

            }
        }, basicErrorListenerId);
        addToQueue(blockUserReq);
	 } 

	/**
	 * The favourite flag is set before changeCursor so the adapter binds the new rows with the
	 * right mode. The two branches differ only in that flag. CursorAdapter.changeCursor also
	 * closes the previous cursor.
	 */
	public void sendCursorToAdapter(final Cursor data, boolean isFavCursor) {
		if(isFavCursor){
			yipisCursorAdapter.setFavAdapter(true);
			yipisCursorAdapter.changeCursor(data);
			yipisCursorAdapter.notifyDataSetChanged();
		}
		else{
			yipisCursorAdapter.setFavAdapter(false);
			yipisCursorAdapter.changeCursor(data);
			yipisCursorAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Reports whether loadUserData has stored a user since the last clear.
	 */
	public boolean hasUser() {
		if(user!=null){
			return true;
		}
		return false;
	}

	public void addFriend(final String userId,final OnTaskCompletedListener listener) {
		final UserSessionInfo sessionInfo= ProfileController.getInstance(mContext).getUserSessionInfo();
		// Follow takes an array of ids, so the single user is wrapped in a one-element array.
		GsonRequest<Object> friendReq = userWrapper.Follow(sessionInfo.getUserId(), sessionInfo.getToken(),new String[]{userId}, new ListenerId<Object>() {
            @Override
            public void onResponse(final Object apiUser, int id) {
                onConnectionFinished(id);
                // Unlike in blockUser, the listener is called without a null check, so callers
                // must pass one. The result passed is always true.
                listener.onTaskCompleted(true);
                Toast.makeText(mContext, mContext.getString(R.string.added_as_friend), Toast.LENGTH_SHORT).show();
            }
        }, basicErrorListenerId);
        addToQueue(friendReq);
	}

	public void deleteFriend(final String userId, final OnTaskCompletedListener listener) {
		final UserSessionInfo sessionInfo= ProfileController.getInstance(mContext).getUserSessionInfo();
		// Unfollow takes a single id instead of an array. As in addFriend, the listener must be
		// non-null and receives true.
		GsonRequest<Object> friendReq = userWrapper.Unfollow(sessionInfo.getUserId(), sessionInfo.getToken(),userId, new ListenerId<Object>() {
            @Override
            public void onResponse(final Object apiUser, int id) {
                onConnectionFinished(id);
                listener.onTaskCompleted(true);
                Toast.makeText(mContext, mContext.getString(R.string.unadded_as_friend), Toast.LENGTH_SHORT).show();
            }
        }, basicErrorListenerId);
        addToQueue(friendReq);
	}

}
