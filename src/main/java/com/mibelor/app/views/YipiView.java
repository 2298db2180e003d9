/*
 * Renders one row of a yipi list: a yipi post, a comment, or a view-more placeholder. setTag must
 * receive a YipisHolder before setYipi or setComment, since those write through the child views it
 * caches. While attached, the view listens for location updates from a hosting
 * BaseLocationActivity and for preference changes. It refreshes the distance line when the
 * location or the units preference changes. Types below 3 show distance, favourite and reply
 * counts; higher types show a relative time and linkify web addresses.
 */
package com.mibelor.app.views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.location.LocationListener;
import com.mibelor.app.R;
import com.mibelor.app.basecomponents.BaseLocationActivity;
import com.mibelor.app.common.Log;
import com.mibelor.app.common.PhotosController;
import com.mibelor.app.common.YipiUtils;
import com.mibelor.app.datatypes.Comment;
import com.mibelor.app.datatypes.Yipi;
import com.mibelor.app.placeline.adapters.YipisHolder;
import com.mibelor.app.profile.activity.UserProfileActivity;

import java.util.regex.Pattern;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

public class YipiView extends RelativeLayout implements SharedPreferences.OnSharedPreferenceChangeListener, LocationListener {

	private Comment comment;
	private TextView userName;
	private TextView distance;
	private TextView message;
	private TextView super_yipis;
	private ImageView userPhoto;
	private RelativeLayout yipi_frame;
	private RelativeLayout view_more_frame;
	private TextView fav_count;
	private TextView reply_count;
	private TextView time;
	private Yipi yipi;
	private ImageView fav_img;
	private ImageView reply_img;
	private RelativeLayout comment_yipi_holder;
	private ImageView yipi_image;
	private TextView extra;
	/**
	 * True marks the row as a view-more placeholder; the location and preference callbacks then
	 * leave it alone.
	 */
	private boolean isGetMore;
	private PhotosController photosController;

	public YipiView(Context c) {
		super(c);
		inflate(c, R.layout.view_yipi, this);
		photosController = PhotosController.getInstance(c);
	}

	public boolean isGetMore() {
		return isGetMore;
	}

	/**
	 * onDetachedFromWindow undoes this registration, so only attached rows receive updates.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (getContext() != null) {
			if (getContext() instanceof BaseLocationActivity) {
				BaseLocationActivity baseLocationActivity = (BaseLocationActivity) getContext();
				baseLocationActivity.addChildLocationListener(this);
			}
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
			mPrefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (getContext() != null) {
			if (getContext() instanceof BaseLocationActivity) {
				BaseLocationActivity baseLocationActivity = (BaseLocationActivity) getContext();
				baseLocationActivity.removeChildLocationListener(this);
			}
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
			mPrefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	public Yipi getYipi() {
		return yipi;
	}

	/**
	 * Throws ClassCastException unless the tag is a YipisHolder; fonts are reapplied on every
	 * call.
	 */
	@Override
	public void setTag(Object tag) {
		super.setTag(tag);
		YipisHolder holder = (YipisHolder) tag;
		userName = holder.userName;
		CalligraphyUtils.applyFontToTextView(getContext(), userName, "OpenSans-Bold.ttf");

		distance = holder.distance;
		CalligraphyUtils.applyFontToTextView(getContext(), distance, "OpenSans-Regular.ttf");
		message = holder.message;
		CalligraphyUtils.applyFontToTextView(getContext(), message, "OpenSans-Light.ttf");
		userPhoto = holder.userPhoto;
		userPhoto.setFocusable(false);
		time = holder.time;
		CalligraphyUtils.applyFontToTextView(getContext(), time, "OpenSans-Light.ttf");

		yipi_frame = holder.yipi_frame;
		view_more_frame = holder.view_more_frame;

		fav_count = holder.fav_count;
		reply_count = holder.reply_count;

		fav_img = holder.fav_img;
		reply_img = holder.reply_img;

		yipi_image = holder.yipi_image;

		comment_yipi_holder = holder.comment_yipi_holder;
		extra = holder.message_extra;
		super_yipis = holder.super_yipi_button;
	}

	/**
	 * With myIsGetMore true, only the two frames are switched and the other child views are left
	 * as they were.
	 */
	public void setYipi(Yipi yipi, boolean myIsGetMore, boolean isFav) {
		this.yipi = yipi;
		isGetMore = myIsGetMore;
		if (!isGetMore) {
			// Types 1 and 2, and any lower value, take the local branch.
			if (yipi.Type < 3) {

				// Fake yipis show the super-yipi button and extra text instead of the comment
				// holder.
				if (yipi.isFakeYipi()) {
					super_yipis.setVisibility(View.VISIBLE);

					extra.setVisibility(View.VISIBLE);
					comment_yipi_holder.setVisibility(View.GONE);
				} else {
					super_yipis.setVisibility(View.GONE);
					super_yipis.setFocusable(false);

					extra.setVisibility(View.GONE);
					comment_yipi_holder.setVisibility(View.VISIBLE);
				}

				// Auto-linking is off for these types, so only the hashtag links added by
				// setMessage appear.
				message.setAutoLinkMask(0);
				time.setVisibility(View.GONE);
				distance.setVisibility(View.VISIBLE);
				// Super yipis prefix the city and use the distance overload that takes no creation
				// time.
				if (!yipi.IsSuperYipi) {
					distance.setText(YipiUtils.getDistance(yipi.getLocation(), getContext(), true, yipi.CreationTime));
				} else {
					distance.setText(yipi.City + ", " + YipiUtils.getDistance(yipi.getLocation(), getContext()));
				}
				if (yipi.IsFavourite)
					fav_img.setImageResource(R.drawable.ic_mini_fav_blue);
				else
					fav_img.setImageResource(R.drawable.ic_mini_fav);
				fav_count.setText(Integer.toString(yipi.FavouriteCount));
				reply_count.setText(Integer.toString(yipi.NumComments));
			} else {
				message.setAutoLinkMask(Linkify.WEB_URLS);
				distance.setVisibility(View.GONE);
				time.setVisibility(View.VISIBLE);
				// The relative time is computed from CreationTime here and refreshed again only by
				// location callbacks.
				time.setText(DateUtils.getRelativeTimeSpanString(yipi.CreationTime.getTime()));
			}

			view_more_frame.setVisibility(View.GONE);
			yipi_frame.setVisibility(View.VISIBLE);
			userName.setText((yipi.UserName == null) ? yipi.OwnerName : yipi.UserName);
			setMessage(message, yipi.Message);
			final String s;

			// The chosen id is written back into yipi.UserId, so with isFav true the shared Yipi
			// afterwards carries the owner's id. The photo and the profile click use that same id.
			if (isFav)
				s = yipi.OwnerUserId;
			else
				s = yipi.UserId;
			yipi.UserId = s;
			userPhoto.setVisibility(View.VISIBLE);
			photosController.set(userPhoto, s, 300);
			userPhoto.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Tracker myTracker = EasyTracker.getInstance(getContext());
					myTracker.send(MapBuilder.createEvent("button", "click", "user_profile",
							1L).build());
					Intent intent = new Intent(getContext(), UserProfileActivity.class);
					intent.putExtra("userId", s);
					// The new-task flag lets the start work even when the view's context is not an
					// Activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					if (getContext() != null)
						getContext().startActivity(intent);

				}
			});
			// The image becomes visible only once the asynchronous load succeeds; with no photos
			// it is hidden at once.
			if (yipi.PhotosNumber > 0) {
				showPhoto();
			} else
				yipi_image.setVisibility(View.GONE);
		} else {
			yipi_frame.setVisibility(View.GONE);
			view_more_frame.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hashtags become links whose URL is the provider prefix plus the matched text. For example,
	 * in "hi #foo!" the match is "#foo", since the trailing word boundary stops before the
	 * exclamation mark.
	 */
	private void setMessage(TextView textview, String message) {
		if (message != null && message.contains("#")) {
			Pattern p = Pattern.compile("[#]+[A-Za-z0-9-_]+\\b");
			textview.setText(message);
			Linkify.addLinks(textview, p, "content://com.mibelor.app.provider/hastag");
		} else {
			textview.setText(message);
		}
	}

	/**
	 * Requests the yipi's first photo; a failure is only logged and leaves the image view
	 * unchanged.
	 */
	public void showPhoto() {

		photosController.setYipiPhoto(yipi, 0, new PhotosController.PhotosControllerInterface() {
			@Override
			public void onPhotoError() {
				Log.i(getClass().getSimpleName(), "Error loading yipi photo on placeline");
			}

			@Override
			public void onPhotoLoaded(String uri, Bitmap photo, int requestWidth) {
				yipi_image.setVisibility(View.VISIBLE);
				yipi_image.setImageBitmap(photo);
			}
		});

	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only the units preference matters here; distances are recomputed with the new units
		// through upDateDistanceUnits.
		if (key.equals("units"))
			if (!isGetMore && getContext() != null) {
				if (yipi != null && yipi.Type < 3) {
					if (!yipi.IsSuperYipi) {
						distance.setText(YipiUtils.upDateDistanceUnits(yipi.getLocation(), getContext(), true,
								yipi.CreationTime));

					} else {
						distance.setText(yipi.City
								+ ", "
								+ YipiUtils.upDateDistanceUnits(yipi.getLocation(), getContext(), true,
										yipi.CreationTime));
					}
				} else if (yipi != null) {
					// For types 3 and above, the relative time is written into the distance view.
					distance.setText(DateUtils.getRelativeTimeSpanString(yipi.CreationTime
							.getTime()));
				}

			}
	}

	@Override
	public void onLocationChanged(Location myLocation) {
		// Skips placeholders and rows bound to a comment, because setComment clears yipi.
		if (!isGetMore && yipi != null) {
			if (yipi.Type < 3 && getContext() != null) {
				time.setVisibility(View.GONE);
				distance.setVisibility(View.VISIBLE);
				// Mirrors the distance logic of setYipi, so the text follows the device's new
				// position.
				if (!yipi.IsSuperYipi) {
					distance.setText(YipiUtils.getDistance(yipi.getLocation(), getContext(), true, yipi.CreationTime));

				} else {
					distance.setText(yipi.City + ", " + YipiUtils.getDistance(yipi.getLocation(), getContext()));
				}
				this.invalidate();
			} else {
				distance.setVisibility(View.GONE);
				time.setVisibility(View.VISIBLE);
				time.setText(DateUtils.getRelativeTimeSpanString(yipi.CreationTime.getTime()));
			}
		}
	}

	public Comment getComment() {
		return this.comment;
	}

	/**
	 * Clearing yipi and isGetMore stops the location and preference callbacks from overwriting
	 * this row with yipi data. The distance view holds the comment's relative time.
	 */
	public void setComment(Comment mComment) {
		yipi = null;
		comment = mComment;
		isGetMore = false;

		message.setAutoLinkMask(Linkify.WEB_URLS);
		distance.setText(DateUtils.getRelativeTimeSpanString(comment.getCreationTime().getTime()));
		comment_yipi_holder.setVisibility(View.GONE);
		view_more_frame.setVisibility(View.GONE);
		yipi_frame.setVisibility(View.VISIBLE);
		userName.setText(comment.getUserName());
		message.setText(comment.getMessage());
		userPhoto.setVisibility(View.VISIBLE);
		photosController.set(userPhoto, comment.getUserId(), 300);
		userPhoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Tracker myTracker = EasyTracker.getInstance(getContext());
				myTracker.send(MapBuilder.createEvent("button", "click", "user_profile",
						1L).build());
				Intent intent = new Intent(getContext(), UserProfileActivity.class);
				// The profile opens for the comment's author, read from the field at click time.
				intent.putExtra("userId", comment.getUserId());
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (getContext() != null)
					getContext().startActivity(intent);
			}
		});
	}
}
