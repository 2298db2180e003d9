/*
 * Drives the screens that read a single yipi: favouriting, loading, deleting, sharing, reporting,
 * commenting, toggling comment notifications and listing favouriters. Each network action follows
 * the same path: it reads the session's user id and token from the profile controller, builds a
 * request through a wrapper with an anonymous success listener, and hands it to addToQueue.
 * Success listeners call onConnectionFinished with the status code before notifying the caller's
 * OnTaskCompletedListener. Comments are kept in one CommentsAdapter owned by this controller,
 * which loading, adding and deleting all update, so screens should show the adapter returned by
 * getAdapter.
 */
package com.mibelor.app.yipis;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;

import com.android.volley.VolleyError;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.mibelor.app.R;
import com.mibelor.app.basecomponents.BasicController;
import com.mibelor.app.common.YipiException;
import com.mibelor.app.common.YipiUtils;
import com.mibelor.app.common.interfaces.AlertableWorkable;
import com.mibelor.app.common.interfaces.ErrorListenerId;
import com.mibelor.app.common.interfaces.ListenerId;
import com.mibelor.app.common.interfaces.OnTaskCompletedListener;
import com.mibelor.app.datatypes.Comment;
import com.mibelor.app.datatypes.User;
import com.mibelor.app.datatypes.UserSessionInfo;
import com.mibelor.app.datatypes.Yipi;
import com.mibelor.app.networkwrappers.GsonRequest;
import com.mibelor.app.networkwrappers.UserWrapper;
import com.mibelor.app.networkwrappers.YipiWrapper;
import com.mibelor.app.privatemail.PrivateYipisActivity;
import com.mibelor.app.profile.controllers.ProfileController;

import java.util.List;
import java.util.Locale;

/**
 * 
 * controller for reading yipis.
 * 
 */
public class YipisController extends BasicController {

	/**
	 * Field initializers run after super(context) returns, so these objects are built with
	 * whatever mContext the base constructor left, and they keep that context even after onResume
	 * replaces mContext.
	 */
	private YipiWrapper yipiWrapper = new YipiWrapper(mContext);
	private UserWrapper userWrapper = new UserWrapper(mContext);
	private ProfileController profileController = ProfileController.getInstance(mContext);
	
	private CommentsAdapter commentsAdapter = new CommentsAdapter();
	/**
	 * Holds the server's more-comments flag from the last comment load; it stays null until a load
	 * succeeds.
	 */
	private Boolean hasMoreComments;
	
	public static YipisController newInstance(Context context)
	{
		return new YipisController(context);
	}
	
	protected YipisController(Context context) {
		super(context);
	}

	/**
	 * Replaces the context used later for dialogs, strings, analytics and starting activities, so
	 * call this before those methods when the screen changes.
	 */
	public void onResume(AlertableWorkable ui, Context context) {
		super.onResume(ui);
		mContext = context;
	}

	/**
	 * On success the caller's listener gets null; failures go only to the shared basic error
	 * listener, so the caller's listener is not called then.
	 */
	public void makeFavourite(final Yipi yipi, final OnTaskCompletedListener listener)
	{
		UserSessionInfo userInfo = profileController.getUserSessionInfo();
		GsonRequest<Object> favRequest = userWrapper.CheckFavouriteYipi(userInfo.getUserId(), userInfo.getToken(), yipi.PositionId, yipi.YipiId, 
				new ListenerId<Object>() 
		{
			@Override
			public void onResponse(Object obj, int statusCode) 
			{
				onConnectionFinished(statusCode);
				if (listener != null) listener.onTaskCompleted(null);
			}
		}, basicErrorListenerId);
		
		addToQueue(favRequest);
	}
	
	public void unMakeFavourite(final Yipi yipi, final OnTaskCompletedListener listener)
	{
		UserSessionInfo userInfo = profileController.getUserSessionInfo();
		GsonRequest<Object> favRequest = userWrapper.UncheckFavouriteYipi(userInfo.getUserId(), userInfo.getToken(), yipi.PositionId, yipi.YipiId, 
				new ListenerId<Object>() 
		{
			@Override
			public void onResponse(Object obj, int statusCode) 
			{
				onConnectionFinished(statusCode);
				if (listener != null) listener.onTaskCompleted(null);
			}
		}, basicErrorListenerId);
		
		addToQueue(favRequest);		
	}
	
	/**
	 * Loads a yipi by its shortened key; the overload below loads it by partition and row key and
	 * also asks for its favourite state.
	 */
	public void getYipiInfo(String shorten, final OnTaskCompletedListener listener)
	{
		UserSessionInfo userInfo = profileController.getUserSessionInfo();
		GsonRequest<Yipi> yipiRequest = yipiWrapper.ReadYipi(shorten, userInfo.getUserId(), userInfo.getToken(), new ListenerId<Yipi>() {

			@Override
			public void onResponse(Yipi yipi, int statusCode)  {
				
				// Each yipi read sends three analytics events with the coordinates at increasing
				// rounding, e.g. a latitude of 40.416775 becomes "40.416775", "40.42" and
				// "40.4168"; Locale.US keeps the decimal point a dot whatever the device locale.
				if (yipi != null)
				{
					EasyTracker.getInstance(mContext).send(
							MapBuilder.createEvent(
									"Yipis",
									"ReadYipi",
									String.format(Locale.US, "%f, %f", yipi.Latitude, yipi.Longitude),
									1L)
									.build()
							);
					
					EasyTracker.getInstance(mContext).send(
							MapBuilder.createEvent(
									"Yipis",
									"ReadYipi2",
									String.format(Locale.US, "%1$.2f, %2$.2f", yipi.Latitude, yipi.Longitude),
									1L)
									.build()
							);
					
					EasyTracker.getInstance(mContext).send(
							MapBuilder.createEvent(
									"Yipis",
									"ReadYipi4",
									String.format(Locale.US, "%1$.4f, %2$.4f", yipi.Latitude, yipi.Longitude),
									1L)
									.build()
							);
				}
				// Runs even when the yipi is null, so the caller always gets onTaskCompleted,
				// possibly with null.
				onConnectionFinished(statusCode);
				if (listener != null) listener.onTaskCompleted(yipi);
			}
		}, basicErrorListenerId);
		
		addToQueue(yipiRequest);
	}
	
	public void getYipiInfo(String partitionKey, String rowKey, final OnTaskCompletedListener listener)
	{
		UserSessionInfo userSessionInfo = profileController.getUserSessionInfo();
		GsonRequest<Yipi> yipiInfoRequest = yipiWrapper.GetYipiWithFavourite(partitionKey, rowKey, userSessionInfo.getUserId(), userSessionInfo.getToken(), new ListenerId<Yipi>() {

			@Override
			public void onResponse(Yipi yipi, int statusCode)  {
				// Same three rounded-coordinate events as the shortened-key read, under the
				// GetYipi labels.
				if (yipi != null)
				{
					EasyTracker.getInstance(mContext).send(
							MapBuilder.createEvent(
									"Yipis",
									"GetYipi",
									String.format(Locale.US, "%f, %f", yipi.Latitude, yipi.Longitude),
									1L)
									.build()
							);
					
					EasyTracker.getInstance(mContext).send(
							MapBuilder.createEvent(
									"Yipis",
									"GetYipi2",
									String.format(Locale.US, "%1$.2f, %2$.2f", yipi.Latitude, yipi.Longitude),
									1L)
									.build()
							);
					
					EasyTracker.getInstance(mContext).send(
							MapBuilder.createEvent(
									"Yipis",
									"GetYipi4",
									String.format(Locale.US, "%1$.4f, %2$.4f", yipi.Latitude, yipi.Longitude),
									1L)
									.build()
							);
				}
				onConnectionFinished(statusCode);
				if (listener != null) listener.onTaskCompleted(yipi);
			}
		}, basicErrorListenerId);
		
		addToQueue(yipiInfoRequest);
	}
	
	public void deleteYipi(final Yipi yipi, final OnTaskCompletedListener listener)
	{
		UserSessionInfo userInfo = profileController.getUserSessionInfo();
		GsonRequest<Void> deleteRequest = yipiWrapper.DeleteYipi(userInfo.getUserId(), userInfo.getToken(), yipi.PositionId, yipi.YipiId, new ListenerId<Void>() {
			@Override
			public void onResponse(Void v, int statusCode)
			{
				onConnectionFinished(statusCode);
				if (listener != null)
					listener.onTaskCompleted(null);	
			}
		}, basicErrorListenerId);
		
		addToQueue(deleteRequest);
	}
	
	public void shareYipi(Yipi yipi)
	{
		// An empty URL, left when composing it throws, makes the method do nothing at all.
		String yipiUrl = "";
		try {
			yipiUrl = YipiUtils.composeShortYipiUrl(yipi);
		} catch (YipiException e) {
			e.printStackTrace();
		}
		
		if (!yipiUrl.isEmpty())
		{
			String shareBody = mContext.getString(R.string.yipi_catched) + " ";
			// A logged-in user sharing a yipi whose UserId matches the session gets the posted
			// wording instead of the caught wording.
			if (profileController.isLogged() && yipi.UserId.equals(profileController.getUserSessionInfo().getUserId()))
				shareBody = mContext.getString(R.string.yipi_posted) + " ";

			final String HASHTAG = " via @MAPTALK";
			// keep the shared text within 140 characters
			int charsLeft = 140 - (shareBody.length() + yipiUrl.length() + HASHTAG.length() + 4);
			String cutPart;
			// The +1 accounts for the trailing space added in the else branch, so an uncut message
			// also fits within charsLeft.
			if (yipi.Message.length() + 1 > charsLeft)
				cutPart = yipi.Message.substring(0, charsLeft - 4) + "... ";
			else
				cutPart = yipi.Message + " ";
			
			shareBody += cutPart + yipiUrl + HASHTAG;
			Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
			mContext.startActivity(Intent.createChooser(sharingIntent, mContext.getResources().getString(R.string.share_using)));
		}
	}
	
    public void reportYipiButton(final Yipi yipi)
    {
    	// The click is tracked before the user confirms, so cancelled reports are counted too.
    	EasyTracker.getInstance(mContext).send(MapBuilder
    		    .createEvent("button", "click", "ReportYipi", 1L)
    		    .build());

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(R.string.report_yipi_text)
		       .setTitle(R.string.report_yipi);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int id) {
				// The URL is composed only when OK is pressed, and a failure there closes the
				// dialog without sending anything.
				String yipiUrl;
				try {
					yipiUrl = YipiUtils.composeShortYipiUrl(yipi);
				} catch (YipiException e) {
					e.printStackTrace();
					return;
				}
				
				// Users who are not logged in get an email chooser describing the yipi by its ids
				// and URL; logged-in users are sent to the private messages screen with the report
				// text in the feedback extra.
				if (!profileController.isLogged())
				{
					Intent myIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
							"mailto","social@maptalk.example", null));
					myIntent.putExtra(Intent.EXTRA_SUBJECT, "MAPTALK Yipi Report from " + profileController.getUserSessionInfo().getUserName());
					myIntent.putExtra(Intent.EXTRA_TEXT, "User " + profileController.getUserSessionInfo().getUserName() + 
							" has reported the Yipi with PositionID = "  + yipi.PositionId + 
							" and YipiID = " + yipi.YipiId + "\n\nWith URL: " +	yipiUrl);
					mContext.startActivity(Intent.createChooser(myIntent, "Send email..."));
				}
				else
				{
					Intent feedbackIntent = new Intent(mContext, PrivateYipisActivity.class);
					feedbackIntent.putExtra("feedback", mContext.getString(R.string.report_yipi_message) + yipiUrl);
					mContext.startActivity(feedbackIntent);
				}				
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		AlertDialog dialog = builder.create();
		dialog.show();
    }
    
    
    /**
     * The loaded comments go into the shared adapter, not to a caller listener, so screens see
     * them through getAdapter.
     */
    public void getYipiComments(String positionId, String yipiId)
    {
    	GsonRequest<Pair<List<Comment>, Object>> commentRequest = 
    			yipiWrapper.GetYipiComments(
    					yipiId, positionId, "", 
    					new ListenerId<Pair<List<Comment>, Object>>() {
							
							@Override
							public void onResponse(Pair<List<Comment>, Object> result, int statusCode) 
							{
								onConnectionFinished(statusCode);
		    		        	if (result != null)
		    		        	{
		    		        		commentsAdapter.add(result.first, true);
		    		        		// A missing second value is read as no more comments; a
		    		        		// present one is cast to Boolean.
		    		        		hasMoreComments = result.second != null ? (Boolean)result.second : false;
		    		        	}
							}
						}, basicErrorListenerId);
    	
    	addToQueue(commentRequest);
    }
    
    public CommentsAdapter getAdapter()
    {
    	return commentsAdapter;
    }
    
	/**
	 * Both checks report through ui only when it is set and return without any network call; a
	 * text of only spaces counts as empty.
	 */
	public void addComment(Yipi yipi, String text, final OnTaskCompletedListener taskCompletedListener) 
	{
		if (yipi == null)
		{
			if (ui != null) 
				ui.setError(R.string.yipi_dont_exists_exception);
			return;
		}
			
		
		if (text == null || text.trim().isEmpty())
		{
			if (ui != null)			
				ui.setError(R.string.empty_yipi_text);
			return;
		}
		
		UserSessionInfo userInfo = profileController.getUserSessionInfo();
		// taskCompletedListener is called without a null check in both listeners below, so it must
		// not be null.
		GsonRequest<Comment> addCommentRequest = yipiWrapper.CreateYipiComment(yipi.YipiId, yipi.PositionId, text, userInfo.getUserId(), userInfo.getToken(), 
				new ListenerId<Comment>() 
		{
			@Override
			public void onResponse(Comment comment, int statusCode) {
				onConnectionFinished(statusCode);
				// The new comment goes into the shared adapter before the caller is notified, so
				// the list already shows it when the callback runs.
				commentsAdapter.add(comment, false);
				taskCompletedListener.onTaskCompleted(comment);
			}
		}, new ErrorListenerId() {			
			@Override
			public void onErrorResponse(VolleyError error, int statusCode) {
				onConnectionFinished(statusCode);
				taskCompletedListener.onTaskCompleted(null);
			}
		});
		
		addToQueue(addCommentRequest);
	}
	
	public void deleteComment(final Comment comment, final OnTaskCompletedListener listener)
	{
		// A null comment sends nothing and the listener is never called.
		if (comment != null)
		{
			UserSessionInfo userSessionInfo = profileController.getUserSessionInfo();
			GsonRequest<Void> deleteYipiComment = yipiWrapper.DeleteYipiComment
					(comment.getPartitionKey(), comment.getRowKey(), userSessionInfo.getUserId(), userSessionInfo.getToken(), new ListenerId<Void>() {
				@Override
				public void onResponse(Void v, int statusCode)
				{
					onConnectionFinished(statusCode);
					// The comment leaves the adapter only after the server confirms the delete.
					commentsAdapter.remove(comment);
					listener.onTaskCompleted(null);
				}
			}, basicErrorListenerId);
			
			addToQueue(deleteYipiComment);
		}
	}

	public void changeNotifications(Yipi yipi, boolean isChecked, final OnTaskCompletedListener listener) 
	{
		UserSessionInfo userSessionInfo = profileController.getUserSessionInfo();
		GsonRequest<Void> notificationRequest;
		
		// One listener serves both branches, since activating and deactivating finish the same
		// way; listener must not be null.
		ListenerId<Void> listenerId = new ListenerId<Void>() {
			@Override
			public void onResponse(Void result, int statusCode) 
			{
				onConnectionFinished(statusCode);
				listener.onTaskCompleted(null);
			}
		};
		
		// isChecked picks the request, activate when true and deactivate when false, both keyed by
		// the yipi's partition and row keys.
		if (isChecked)
			notificationRequest = yipiWrapper.ActivateYipiCommentNotifications(yipi.PartitionKey, yipi.RowKey, userSessionInfo.getUserId(), 
					userSessionInfo.getToken(), listenerId, basicErrorListenerId);
		else
			notificationRequest = yipiWrapper.DeactivateYipiCommentNotifications(yipi.PartitionKey, yipi.RowKey, userSessionInfo.getUserId(), 
					userSessionInfo.getToken(), listenerId, basicErrorListenerId);
		
		addToQueue(notificationRequest);
	}
	
	public void getYipiFavouriters(String positionId, String yipiId, final OnTaskCompletedListener listener)
	{
    	GsonRequest<List<User>> commentRequest = 
    			yipiWrapper.GetFavouriteUsers(
    					yipiId, positionId, 
    					new ListenerId<List<User>>() {
							
							@Override
							public void onResponse(List<User> result, int statusCode) 
							{
								onConnectionFinished(statusCode);
		    		        	// A null or empty list completes with null, so the caller can hide
		    		        	// the favouriters line.
		    		        	if (result != null && !result.isEmpty())
		    		        	{
		    		        		String msg;
		    		        		// Up to three names are listed in full; beyond that the first
		    		        		// three are named and the rest counted, e.g. five users give
		    		        		// the first three names and the plural others string formatted
		    		        		// with 2, while four users use the singular string with 1.
		    		        		switch (result.size())
		    		        		{
		    		        		case 1:
		    		        			msg = result.get(0).Name + " " +
		    		        				mContext.getString(R.string.marked_as_fav_single);
		    		        			break;
		    		        		case 2:
		    		        			msg = result.get(0).Name + " " + mContext.getString(R.string.and) + " " + result.get(1).Name +
		    		        			" " + mContext.getString(R.string.marked_as_fav);
		    		        			break;
		    		        		case 3:		    		        		
		    		        			msg = result.get(0).Name + ", " + result.get(1).Name + " " + 
		    		        				mContext.getString(R.string.and) + " " + result.get(2).Name + " " + mContext.getString(R.string.marked_as_fav);
			    		        		break;
		    		        		default:
		    		        			msg = result.get(0).Name + ", " + result.get(1).Name + ", " + result.get(2).Name + " ";
		    		        			int othersCount = result.size() - 3;
		    		        			if (othersCount > 1)
		    		        				msg += String.format(mContext.getString(R.string.and_others), othersCount);
		    		        			else
		    		        				msg += String.format(mContext.getString(R.string.and_other), othersCount);
		    		        			break;
		    		        		}
		    		        		
		    		        		listener.onTaskCompleted(msg);
		    		        	}
		    		        	else
		    		        		listener.onTaskCompleted(null);
							}
						}, basicErrorListenerId);
    	
    	addToQueue(commentRequest);

	
	}

}
