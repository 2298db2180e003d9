package com.mibelor.app.edit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.mibelor.app.basecomponents.BasicController;
import com.mibelor.app.common.interfaces.ListenerId;
import com.mibelor.app.common.interfaces.OnTaskCompletedListener;
import com.mibelor.app.datatypes.User;
import com.mibelor.app.datatypes.UserSessionInfo;
import com.mibelor.app.networkwrappers.GsonRequest;
import com.mibelor.app.networkwrappers.UserWrapper;
import com.mibelor.app.profile.controllers.ProfileController;

/**
 * This controller is responsible to edit current user profile.
 * 
 */
public class EditProfileController extends BasicController
{

	/**
	 * Single shared instance made on the first call; context arguments to later calls are ignored.
	 */
	private static EditProfileController editProfileController;
	private User user;
	private ProfileController profileController;
	
	// Constructors

	protected EditProfileController(Context context)
	{
		super(context);
		user = null;
		profileController = ProfileController.getInstance(mContext);
	}

	public static EditProfileController getInstance(Context context)
	{
		if (editProfileController == null)
		{
			editProfileController = new EditProfileController(context);
		}
		return editProfileController;
	}
	/**
	 * Download current user data to be presented.
	 * @param listener. Listener that will be warned when the task is complete.
	 */
	public void loadUserData(final OnTaskCompletedListener listener)
	{
		//fetch user data
		
		UserSessionInfo userInfo = profileController.getUserSessionInfo();
		UserWrapper userWrapper = new UserWrapper(mContext);
		// The listener is only called when the response carries a user; a null user never reaches
		// it.
		GsonRequest<User> userRequest = userWrapper.GetUserWithId(userInfo.getUserId(), new ListenerId<User>() {
			
			@Override
			public void onResponse(User updatedUser, int connectionId)
			{
				// Reported before the null check, so the connection is closed out even for an
				// empty response.
				onConnectionFinished(connectionId);
				if (updatedUser != null)
				{
					user = updatedUser;
					listener.onTaskCompleted(user);
				}
			}
		}, basicErrorListenerId);
		// Runs asynchronously; the user field stays null until the first non-null response.
		addToQueue(userRequest);
	}
	
	/**
	 * Broadcasts a request to edit the current user's profile.
	 * @param name
	 * @param password
	 * @param email
	 * @param url
	 * @param description
	 * @param uri
	 * @param rotation
	 * @param listener
	 */
	public void update(String name, String password, String email, String url, String description, Uri uri, int rotation, 
			final OnTaskCompletedListener listener)
	{
		Intent executeIntent = new Intent("com.mibelor.app.edit.EditConstants.ACTION_EDIT_PROFILE");
		executeIntent.putExtra("name", name);
		executeIntent.putExtra("password", password);
		executeIntent.putExtra("email", email);
		executeIntent.putExtra("url", url);
		executeIntent.putExtra("description", description);
		executeIntent.putExtra("uri", uri);
		executeIntent.putExtra("rotation", rotation);
		// Lets receivers in stopped packages get the broadcast, while setPackage limits delivery
		// to this app.
		executeIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		executeIntent.setPackage(mContext.getPackageName());
		mContext.sendBroadcast(executeIntent);
		// Called right after sending, with null, so completion means the broadcast went out, not
		// that the profile was saved.
		listener.onTaskCompleted(null);
	}
}
