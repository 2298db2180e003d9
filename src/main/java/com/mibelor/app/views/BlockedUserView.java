/*
 * Renders one blocked user as a list row with photo, name and description, and lets the user lift
 * the block from it. loadUser must run before the unblock button is tapped, because the click
 * handler reads the stored user's id. A tap resolves the session, marks the parent as working when
 * the parent supports that, and queues an unblock request. On either response the user is removed
 * from the adapter and the working state is cleared.
 */
package com.mibelor.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.mibelor.app.App;
import com.mibelor.app.R;
import com.mibelor.app.common.Log;
import com.mibelor.app.common.PhotosController;
import com.mibelor.app.common.interfaces.AlertableWorkable;
import com.mibelor.app.common.interfaces.ErrorListenerId;
import com.mibelor.app.common.interfaces.ListenerId;
import com.mibelor.app.datatypes.User;
import com.mibelor.app.datatypes.UserSessionInfo;
import com.mibelor.app.networkwrappers.GsonRequest;
import com.mibelor.app.networkwrappers.UserWrapper;
import com.mibelor.app.profile.adapters.BlockedUsersAdapter;
import com.mibelor.app.profile.controllers.ProfileController;

public class BlockedUserView extends RelativeLayout {

	private static final String TAG = "BlockedUserView";

	private UserSessionInfo userInfo;
	private ImageView userPhoto;
	private Button unblock;
	private User user;
	private TextView userName;
	private TextView description;
	private AlertableWorkable ui;

	private ProfileController profileController;
	private UserWrapper userWrapper;
	/**
	 * Set only through the three-argument constructor; both request callbacks call deleteUser on
	 * it.
	 */
	private BlockedUsersAdapter adapter;
	private PhotosController photosController;

	public BlockedUserView(Context context) {
		super(context);
		onCreate(context);
	}

	/**
	 * this(context) inflates the layout and wires the button first. The listener reads ui and
	 * adapter only when clicked, so assigning them afterwards still takes effect.
	 */
	public BlockedUserView(Context context, AlertableWorkable myUi, BlockedUsersAdapter myAdapter) {
		this(context);
		this.ui = myUi;
		this.adapter = myAdapter;
	}

	public BlockedUserView(Context context, AttributeSet attrs) {
		super(context, attrs);
		onCreate(context);
	}

	public BlockedUserView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		onCreate(context);
	}

	private void onCreate(Context context) {
		inflate(context, R.layout.view_blocked_user, this);
		userPhoto = (ImageView) findViewById(R.id.user_photo);
		unblock = (Button) findViewById(R.id.unblock);
		userName = (TextView) findViewById(R.id.user_name);
		description = (TextView) findViewById(R.id.description);
		Context mContext = getContext();
		userWrapper = new UserWrapper(mContext);
		profileController = ProfileController.getInstance(mContext);
		photosController = PhotosController.getInstance(mContext);

		initializeUnblock();
	}

	private void initializeUnblock() {
		unblock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ui != null)
					ui.close();

				// The session is fetched once and cached in the field. Without one, a login error
				// is shown and no request is sent.
				if (userInfo == null)
					userInfo = profileController.getUserSessionInfo();
				if (userInfo == null) {
					if (ui != null)
						ui.setError(R.string.error_login);
					return;
				}

				// Progress and network errors go to the parent container rather than to ui, and
				// only when the parent implements AlertableWorkable.
				final AlertableWorkable workable = (getParent() != null && getParent() instanceof AlertableWorkable) ? (AlertableWorkable) getParent()
						: null;

				// Stays 0 when there is no working parent. Otherwise the id returned by setWorking
				// rides on the request and comes back to the callbacks, so the matching indicator
				// is cleared.
				int currentId = 0;
				if (workable != null)
					currentId = workable.setWorking();

				GsonRequest<Object> request = userWrapper.Unblock(userInfo.getUserId(), userInfo.getToken(),
						user.UserId, new ListenerId<Object>() {

							@Override
							public void onResponse(Object response, int id) {
								adapter.deleteUser(user);
								if (workable != null)
									workable.unsetWorking(id);
							}
						}, new ErrorListenerId() {
							@Override
							public void onErrorResponse(VolleyError error, int id) {
								// A failure also removes the row, then reports the Volley message
								// through the parent.
								adapter.deleteUser(user);
								if (workable != null) {
									workable.unsetWorking(id);

									workable.setError(error.getMessage());
								}
							}
						});
				request.setId(currentId);
				App.getInstance().addToRequestQueue(request, getClass().getSimpleName());
			}
		});

	}

	@Override
	protected void onDetachedFromWindow() {
		App.getInstance().cancelPendingRequests(getClass().getSimpleName());

		super.onDetachedFromWindow();
	}

	public void loadUser(User user) {
		Log.d(TAG, "001");
		this.user = user;
		Log.d(TAG, "002");
		// The photo is looked up by the user's id through the shared PhotosController.
		photosController.set(userPhoto, user.UserId);
		Log.d(TAG, "003");
		userName.setText(user.Name);
		Log.d(TAG, "004");
		description.setText(user.Description);
		Log.d(TAG, "005");
	}
}
