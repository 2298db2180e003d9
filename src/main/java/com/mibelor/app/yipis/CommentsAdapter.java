/*
 * Adapter that shows a yipi's comments, each drawn by a YipiView. Comments can be added one at a
 * time or in batches, at the top or at the bottom, and removed one at a time. Every change
 * notifies the list directly, so the changes belong on the UI thread. Child views are cached in a
 * YipisHolder kept in the row tag.
 */
package com.mibelor.app.yipis;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mibelor.app.R;
import com.mibelor.app.datatypes.Comment;
import com.mibelor.app.placeline.adapters.YipisHolder;
import com.mibelor.app.views.AlertView;
import com.mibelor.app.views.YipiView;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

public class CommentsAdapter extends BaseAdapter {

	private List<Comment> comments = new LinkedList<Comment>();

	@Override
	public int getCount() {
		return comments != null ? comments.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Unlike getView, this does no bounds check, so an invalid position throws from the list.
		return comments.get(position);
	}

	@Override
	public long getItemId(int position) {
		return (position << 31);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		YipisHolder yipiHolder = null;
		// A new YipiView builds its own layout, so its children are found once and cached in the
		// holder. Recycled rows reuse the holder from the tag.
		if (convertView == null) {
			convertView = new YipiView(parent.getContext());
			yipiHolder = new YipisHolder();
			yipiHolder.userName = (TextView) convertView
					.findViewById(R.id.user_name);
			yipiHolder.distance = (TextView) convertView
					.findViewById(R.id.distance_yipi);
			yipiHolder.time = (TextView) convertView.findViewById(R.id.time);
			yipiHolder.message = (TextView) convertView
					.findViewById(R.id.yipi_message);
			yipiHolder.userPhoto = (ImageView) convertView
					.findViewById(R.id.user_photo);
			yipiHolder.yipi_frame = (RelativeLayout) convertView
					.findViewById(R.id.yipi_frame);
			yipiHolder.view_more_frame = (RelativeLayout) convertView
					.findViewById(R.id.view_more_frame);
			yipiHolder.alert = (AlertView) convertView.findViewById(R.id.alert);
			yipiHolder.view_more_text = (TextView) convertView
					.findViewById(R.id.view_more_text);
			yipiHolder.fav_count = (TextView) convertView
					.findViewById(R.id.fav_count);
			yipiHolder.reply_count = (TextView) convertView
					.findViewById(R.id.reply_count);
			yipiHolder.comment_yipi_holder = (RelativeLayout) convertView
					.findViewById(R.id.comment_yipi_holder);
			yipiHolder.fav_img = (ImageView) convertView
					.findViewById(R.id.fav_img);
			yipiHolder.yipi_image = (ImageView) convertView
					.findViewById(R.id.yipi_image);
			convertView.setTag(yipiHolder);
		} else {
			yipiHolder = (YipisHolder) convertView.getTag();
		}
		Comment comment = null;
		// If the position is past the end, null is passed to setComment instead of throwing.
		if (comments != null && comments.size() > position) {
			comment = (Comment) comments.get(position);
		}
		((YipiView) convertView).setComment(comment);
		convertView.setTag(yipiHolder);
		return convertView;
	}

	/**
	 * Adding a single comment skips the duplicate check that the batch add performs.
	 */
	public void add(Comment comment, boolean top) {
		if (comment != null) {
			if (top)
				this.comments.add(0, comment);
			else
				this.comments.add(comment);
			this.notifyDataSetChanged();
		}
	}

	public void add(List<Comment> comments, boolean top) {
		if (comments != null && !comments.isEmpty()) {
			if (top) {
				this.comments.addAll(0, comments);
			} else
				this.comments.addAll(comments);
			// Dedupes by Comment equality and keeps the first occurrence, so the order of
			// insertion decides which copy survives. At the top, [A, B] plus [B, C] becomes [B, C,
			// A, B] and then [B, C, A]. At the bottom it becomes [A, B, B, C] and then [A, B, C].
			LinkedHashSet<Comment> unDin = new LinkedHashSet<Comment>(
					this.comments);
			this.comments = new LinkedList<Comment>(unDin);
			this.notifyDataSetChanged();
		}
	}

	public void remove(Comment comment) {
		if (comment != null) {
			// Removes only the first comment equal to the argument.
			comments.remove(comment);
			this.notifyDataSetChanged();
		}
	}
}
