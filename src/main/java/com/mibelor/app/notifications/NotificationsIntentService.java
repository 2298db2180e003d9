/*
 * Handles intents forwarded by NotificationsReceiver, one at a time on a worker thread, and
 * branches on the action. A cancel request goes to unNotify. A GCM receive or an
 * ACTION_NOTIFY_CHECK becomes a PushNotification, which is stored through addToView, built into a
 * Notification, and posted under its type id unless the time saved in the "millis" preference is
 * still ahead. Each branch that returns normally calls NotificationsReceiver.completeWakefulIntent
 * to release the receiver's wake lock.
 */
package com.mibelor.app.notifications;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.format.Time;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.mibelor.app.R;
import com.mibelor.app.common.Log;
import com.mibelor.app.datatypes.PushNotification;

public class NotificationsIntentService extends IntentService {
	
	public static final String TAG= "NotificationsIntentService";
	private Time time;
	private long millis = 0;
	/**
	 * Set at the start of each onHandleIntent. Because intents are handled one at a time,
	 * sendNotification and unNotify always release the current one.
	 */
	private Intent intent;
	private NotificationsController mNotificationsController;
	
	public NotificationsIntentService(){
		super("NotificationsIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		this.intent=intent;
		time=new Time();
		time.setToNow();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The default of 0 lets any current time pass the check below.
		millis = prefs.getLong("millis", 0);
		
		mNotificationsController = NotificationsController.getInstance(this);
		
		PushNotification push = null;
		if(intent.getAction().equals(NotifConstants.ACTION_CANCEL_NOTIFICATIONS)){
			Bundle extras = intent.getExtras();
			if (extras!=null){
				// When extras lack NOTIF_ID, the id defaults to NORMAL_YIPI, which unNotify treats
				// as "cancel types 0 to 7". "only_yipis" overrides any NOTIF_ID.
				int notifId = NotifConstants.NORMAL_YIPI;
				if (extras.containsKey(NotifConstants.NOTIF_ID)){
					notifId = extras.getInt(NotifConstants.NOTIF_ID);
				}
				if (extras.containsKey("only_yipis")){
					notifId = NotifConstants.BROADCAST_YIPI;
				}
				unNotify(notifId);
			} else {
				NotificationsReceiver.completeWakefulIntent(intent);
			}
		} else {
			// This is the GCM receive action string.
			if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")){
				push = handlePushNotification(intent);
			} else if (intent.getAction().equals(NotifConstants.ACTION_NOTIFY_CHECK)){
				push = handleCheckNotification(intent);
			}
			
			// A null push or a type of 8 or more is dropped, and only the wake lock is released.
			if (push != null && push.getType() < 8){
				Notification notification = getNotification(push);
				
				// The push is stored in the list even when the system notification is held back.
				mNotificationsController.addToView(push);
				
				// toMillis(false) gives the current wall-clock milliseconds. A stored millis of 0
				// always passes, and a later stored time holds notifications back until it passes.
				// Each sent notification resets millis to 0 and "notifs" to "0".
				if (time.toMillis(false) >= millis){
					sendNotification(notification, push.getType());				
					millis = 0;
					SharedPreferences.Editor editor = prefs.edit();
					editor.putLong("millis", millis);
					editor.putString("notifs", "0");
					editor.commit();
				} else {
					// Held back: nothing is sent, so the receiver's wake lock is released here.
					NotificationsReceiver.completeWakefulIntent(intent);
				}
			} else {
				NotificationsReceiver.completeWakefulIntent(intent);
			}
		}
	}
	
	/**
	 * Returns null for send errors, deleted-message notices and empty extras. Only a regular
	 * message is turned into a PushNotification.
	 */
	private PushNotification handlePushNotification(Intent intent){
		PushNotification push = null;
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		
		String messageType = gcm.getMessageType(intent);
		
		if (extras != null && !extras.isEmpty()){
			//Filtramos los mensajes por tipo; errores y borrados se ignoran
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)){
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)){
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				Log.i(TAG, "Received: " + extras.toString());
				push = new PushNotification(extras);
			}
		}
		return push;
	}
	
	/**
	 * Returns the Parcelable stored under "push", or null when there are no extras.
	 */
	private PushNotification handleCheckNotification(Intent intent){
		Bundle extras = intent.getExtras();
		if (extras != null){
			return extras.getParcelable("push");
		}
		return null;
	}
	
	/**
	 * The title is always the app name and the ticker is the type's title. The body is the ticker,
	 * a space, and the type's text. For COMMENT_YIPI this gives the name, the yipi_commented
	 * string, a space, and the payload. The sound URI is android.resource, then the package name,
	 * then the raw id from getSound.
	 */
	private Notification getNotification(PushNotification push){
		int type = push.getType();
		
		PendingIntent pendingIntent = NotifHelper.getPendingIntent(type, push.getShortUrl(), this, 
				push.getUserName(), push.getUserId());
		
		String title = getString(R.string.app_name_capital);
		String tickerText = NotifHelper.getTitle(type, this, push.getUserName());
		String notificationText = tickerText + " "
				+ NotifHelper.getText(type, this, push.getData());
		
		NotificationCompat.BigTextStyle bigTextStyle = 
				new NotificationCompat.BigTextStyle();
		bigTextStyle.setBigContentTitle(title);
		bigTextStyle.bigText(notificationText);
		
		// Because the notification is posted under its type id, setOnlyAlertOnce lets a repost of
		// the same type update the existing notification without sounding or vibrating again.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
		.setAutoCancel(true)
		.setLights(0x000000FF, 300, 800)
		.setOnlyAlertOnce(true)
		.setTicker(tickerText)
		.setVibrate(new long[]{100, 200, 100, 200, 100, 500})
		.setSound(Uri.parse("android.resource://"+getPackageName()+"/"
		+ NotifHelper.getSound(this)))
		.setSmallIcon(R.drawable.ic_stat_mibelor)
		.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText))
		.setContentIntent(pendingIntent)
		.setContentText(notificationText)
		.setContentTitle(title)
		.setStyle(bigTextStyle)
		.setPriority(Notification.PRIORITY_MAX);

		return builder.build();
	}
	
	/**
	 * The unread counter rises only for non-placeline types. Posting with the type as the id
	 * replaces any earlier notification of that type. The in-app indicator is shown after posting,
	 * and the wake lock is released last.
	 */
	private void sendNotification(Notification notification, int type){
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int notifNumber = prefs.getInt(NotifConstants.NOTIF_NUMBER, 0);
		notifNumber += 1;
		
		if ((type != NotifConstants.NORMAL_YIPI) && (type != NotifConstants.BROADCAST_YIPI) && (type != NotifConstants.GLOBAL_YIPI)){
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(NotifConstants.NOTIF_NUMBER, notifNumber);
			editor.commit();
		}
		
		getNotificationsController().setNotified(type, true);
		
		notificationManager.notify(type, notification);
		
		getNotificationsController().showInActivities();
		
		NotificationsReceiver.completeWakefulIntent(intent);
	}
	
	/**
	 * The in-app indicator is hidden on every cancel request, including one that cancels a single
	 * id.
	 */
	private void unNotify(int notifID){
		getNotificationsController().hideFromActivities();
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Non-negative ids cancel one notification; BROADCAST_YIPI cancels both placeline alerts;
		// any other id cancels the push notifications, SUPER_YIPI to FRIEND_ADDED.
		if (notifID > -1){ //quitar una notificación en especial
			notificationManager.cancel(notifID);
		} else if (notifID == NotifConstants.BROADCAST_YIPI){ //quitar Yipis pero no el resto de notificaciones
			notificationManager.cancel(NotifConstants.NORMAL_YIPI);
			notificationManager.cancel(NotifConstants.BROADCAST_YIPI);
		} else {
			for (int i = NotifConstants.SUPER_YIPI; i <= NotifConstants.FRIEND_ADDED; i++){
				notificationManager.cancel(i);
			}
		}
		
		NotificationsReceiver.completeWakefulIntent(intent);
	}
	
	/**
	 * Gets the singleton again if the field was never set.
	 */
	private NotificationsController getNotificationsController(){
		if (mNotificationsController == null){
			mNotificationsController = NotificationsController.getInstance(this);
		}
		
		return mNotificationsController;
	}
	
}
