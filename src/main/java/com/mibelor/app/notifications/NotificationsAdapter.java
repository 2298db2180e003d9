/*
 * Binds rows from a notifications Cursor to list views. newView inflates a row and caches its
 * three child views in a NotificationHolder stored as the view tag. bindView turns the current row
 * into a PushNotification and fills in the title, the relative time and the avatar. The cursor
 * arrives later through NotificationsController.sendCursor. Tapping the avatar opens the sender's
 * profile, and tapping the row starts whatever intent NotifHelper picks for the type.
 */
package com.mibelor.app.notifications;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mibelor.app.R;
import com.mibelor.app.common.PhotosController;
import com.mibelor.app.datatypes.PushNotification;
import com.mibelor.app.profile.activity.UserProfileActivity;

import java.util.Date;

public class NotificationsAdapter extends CursorAdapter {
	private PhotosController photosController;
	
	public NotificationsAdapter(Context context, Cursor c, int flags){
		super(context, c, flags);
		photosController = PhotosController.getInstance(context);
	}
	
	@Override
	public long getItemId(int position){
		// The id comes from the row position alone, not from any cursor column.
		return position << 31;
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent){
		// The holder goes into the view's tag so a recycled row can skip the findViewById lookups.
		NotificationHolder holder = new NotificationHolder();
		View convertView = View.inflate(context, R.layout.view_notification, null);
		holder.notif_avatar = (ImageView) convertView.findViewById(R.id.notif_avatar);
		holder.notif_text = (TextView) convertView.findViewById(R.id.notif_text);
		holder.notif_time = (TextView) convertView.findViewById(R.id.notif_time);
		convertView.setTag(holder);
		return convertView;
	}
	
	@Override
	public void bindView(View convertView, final Context context, Cursor cursor){
		final PushNotification pushNotification = new PushNotification(cursor);
		// Fetches the photo controller again only if the field is null.
		photosController = photosController == null ? PhotosController.getInstance(context) : photosController;
		NotificationHolder holder = (NotificationHolder) convertView.getTag();
		Date creationTime = pushNotification.getDate();
		
		//set notification txt details given type of iput
		String text = NotifHelper.getTitle(pushNotification.getType(), context, pushNotification.getUserName());
		holder.notif_text.setText(text);
		
			if (creationTime != null){
				holder.notif_time.setText(DateUtils.getRelativeTimeSpanString(creationTime.getTime()));
				
			}
		
		//picture setting and user follow click listener
			photosController.set(holder.notif_avatar, pushNotification.getUserId(), 340);
			// The listeners capture this row's final PushNotification, so every rebind replaces
			// them with listeners for the new row. FLAG_ACTIVITY_NEW_TASK lets startActivity work
			// when the given context is not an Activity.
			holder.notif_avatar.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,UserProfileActivity.class);
					intent.putExtra("userId", pushNotification.getUserId());
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    		context.startActivity(intent);				
				}
			});
				
				// The intent is built once per bind and reused on every tap. It is null for a type
				// that NotifHelper does not handle, and the click handler then does nothing.
				final Intent intent=NotifHelper.getIntent(pushNotification.getType(), pushNotification.getShortUrl(),
						context, pushNotification.getUserName(), pushNotification.getUserId());
				
			//on click listerner for entire view to redirect to correspondent activities
				convertView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
							if(intent!=null){
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(intent);
							}
					}
				});
					
				convertView.setTag(holder);
		
		convertView.requestLayout();
	}
	
	private static class NotificationHolder{
		ImageView notif_avatar;
		TextView notif_text, notif_time;
	}
}
