/*
 * Adapter that shows nearby yipers in a list, one row per yiper with name, photo and relative
 * creation time. Rows are inflated once and then recycled, and their child views are cached in a
 * ViewHolder stored as the row's tag. New batches from addNearYipers are merged into the list,
 * duplicates are dropped and the result is kept in reverse natural order. Tapping a row's photo
 * logs an analytics event and opens that user's profile.
 */
package com.mibelor.app.yipers.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.mibelor.app.R;
import com.mibelor.app.common.PhotosController;
import com.mibelor.app.datatypes.Yiper;
import com.mibelor.app.profile.activity.UserProfileActivity;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class NearYipersAdapter extends BaseAdapter {

	private List<Yiper> nearYipers = new LinkedList<Yiper>();

	@Override
	public long getItemId(int position) {
		return (position << 31);
	}

	@Override
	public Yiper getItem(int position) {
		// Returns null rather than throwing for an out-of-range position, and getView relies on
		// this to leave such a row unbound.
		return position > -1 && position < this.nearYipers.size() ? this.nearYipers
				.get(position) : null;
	}

	@Override
	public View getView(final int position, View convertView,
			final ViewGroup parent) {
		final Context context = parent.getContext();
		ViewHolder viewHolder = null;
		// A recycled row already carries its holder in its tag, so child views are only looked up
		// for freshly inflated rows.
		if (convertView == null) {
			convertView = View.inflate(parent.getContext(),
					R.layout.view_yipers, null);
			viewHolder = new ViewHolder();
			viewHolder.userName = (TextView) convertView
					.findViewById(R.id.user_name);
			viewHolder.time = (TextView) convertView.findViewById(R.id.time);
			viewHolder.userPhoto = (ImageView) convertView
					.findViewById(R.id.user_photo);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final Yiper yiper = this.getItem(position);
		if (yiper != null) {

			final String relDate = DateUtils
					.getRelativeTimeSpanString(yiper.CreationTime.getTime())
					.toString();
			// Capitalizes only the first character of the relative span, so "in 2 hours" becomes
			// "In 2 hours".
			viewHolder.time.setText(String.format("%s%s", relDate
					.substring(0, 1).toUpperCase(), relDate.substring(1)));
			PhotosController.getInstance(context).set(viewHolder.userPhoto,
					yiper.UserId);
			viewHolder.userName.setText(yiper.UserName);
			// The id is copied at bind time and the listener is replaced on every bind, so a
			// recycled row never opens the profile of a yiper it showed before.
			final String userId = yiper.UserId;
			viewHolder.userPhoto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Send an events when user click on the avatar
					EasyTracker.getInstance(context)
							.send(MapBuilder.createEvent("button", "click",
									"user_profile", 1L).build());
					Intent userProfileIntent = new Intent(context,
							UserProfileActivity.class);
					userProfileIntent.putExtra("userId", userId);
					// Starting an activity from a context that is not an Activity needs a new
					// task, and the parent's context is not checked to be one.
					userProfileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					if (context != null)
						context.startActivity(userProfileIntent);
				}
			});
		}
		// Set on every call so that a newly inflated row gets its holder attached before it is
		// recycled.
		convertView.setTag(viewHolder);
		return convertView;
	}

	@Override
	public int getCount() {
		return this.nearYipers != null ? this.nearYipers.size() : 0;
	}

	public void clear() {
		this.nearYipers.clear();
		// The list is emptied at once on the caller's thread, but the change notification is
		// posted to the main looper so clear can be called from a background thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {

			@Override
			public void run() {
				NearYipersAdapter.this.notifyDataSetChanged();
			}
		});
	}

	public void addNearYipers(final List<Yiper> downloadedNearYipers) {
		if (this.nearYipers != null) {
			// Merges the new batch and then dedupes with a LinkedHashSet, which uses Yiper
			// equality and keeps the first occurrence. For example, [A, B] plus [B, C] gives [A,
			// B, C]. The list is then sorted by Yiper's natural order and reversed, so it ends up
			// in descending order.
			this.nearYipers.addAll(downloadedNearYipers);
			// Removing duplicate
			final Set<Yiper> unDuplicate = new LinkedHashSet<Yiper>(
					nearYipers);
			this.nearYipers = new LinkedList<Yiper>(unDuplicate);
			Collections.sort(this.nearYipers);
			Collections.reverse(this.nearYipers);
			// Unlike clear, this notifies on the calling thread, so it has to be called from the
			// UI thread.
			this.notifyDataSetChanged();
		}
	}

}
