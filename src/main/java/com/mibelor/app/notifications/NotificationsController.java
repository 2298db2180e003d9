/*
 * A process-wide singleton that links incoming pushes to the in-app list and to the system
 * notification bar. addToView writes non-placeline pushes to the notifications content provider.
 * sendCursor hands the resulting Cursor to the shared adapter and resets the unread counter. The
 * unNotify methods broadcast ACTION_CANCEL_NOTIFICATIONS, which NotificationsIntentService
 * handles. The class also keeps a flag for each of four alert types recording whether that alert
 * was posted, and it posts BaseActivity show and hide calls to the main thread.
 */
package com.mibelor.app.notifications;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.mibelor.app.basecomponents.BaseActivity;
import com.mibelor.app.datatypes.PushNotification;
import com.mibelor.app.storage.ContentConstants;

public class NotificationsController {
	
	private static NotificationsController notificationsController = null;
	private NotificationsAdapter notificationsAdapter;
	
	/**
	 * The Handler is bound to the main Looper, so the BaseActivity calls run on the UI thread even
	 * when they are posted from the IntentService's worker thread.
	 */
	private static Handler showHandler = new Handler(Looper.getMainLooper());
	
	private static Runnable showRunnable = new Runnable() {
	    public void run() {
	    	BaseActivity.showNotification();
	    }
	};
	
	private static Runnable hideRunnable = new Runnable() {
	    public void run() {
	    	BaseActivity.hideNotification();
	    }
	};
	
	// Only one notif of each type
	private boolean standard = false;
	private boolean global = false;
	private boolean broadcast = false;
	private boolean privates = false;
	
	/**
	 * The context from the first getInstance call is kept for the singleton's lifetime. It is used
	 * for the content resolver, broadcasts and preferences, and contexts passed to later calls are
	 * ignored.
	 */
	private Context mContext = null ;
	
	private NotificationsController(Context context){
		this.mContext = context;
		// The adapter starts with no cursor until sendCursor supplies one.
		notificationsAdapter = new NotificationsAdapter(context, null, 0);
	}
	
	public static NotificationsController getInstance(Context context){
		if (notificationsController == null){
			notificationsController = new NotificationsController(context);
		}
		
		return notificationsController;
	}
	
	public void addToView(PushNotification pushNotification){
		int type = pushNotification.getType();
		// Placeline types are never stored, so the list holds only per-user events.
		if (type != NotifConstants.NORMAL_YIPI && type != NotifConstants.BROADCAST_YIPI && type != NotifConstants.GLOBAL_YIPI){
			ContentResolver contentResolver = mContext.getContentResolver();
	        contentResolver.insert(Uri.parse(ContentConstants.NOTIFS_URI), pushNotification.getContentValues());
		}
		
	}
	
	public NotificationsAdapter getAdapter(){
		return notificationsAdapter;
	}
	
	/**
	 * Only NORMAL_YIPI, GLOBAL_YIPI, BROADCAST_YIPI and PRIV_YIPI have a flag. Other types are
	 * ignored here, and isNotified reports false for them.
	 */
	public void setNotified(int notif, boolean notified){
		switch (notif){
		case NotifConstants.NORMAL_YIPI:
			standard = notified;
			break;
		case NotifConstants.GLOBAL_YIPI:
			global = notified;
			break;
		case NotifConstants.BROADCAST_YIPI:
			broadcast = notified;
			break;
		case NotifConstants.PRIV_YIPI:
			privates = notified;
			break;
		}
	}
	
	public boolean isNotified(int notif){
		boolean notified = false;
		switch (notif){
		case NotifConstants.NORMAL_YIPI:
			notified = standard;
			break;
		case NotifConstants.GLOBAL_YIPI:
			notified = global;
			break;
		case NotifConstants.BROADCAST_YIPI:
			notified = broadcast;
			break;
		case NotifConstants.PRIV_YIPI:
			notified = privates;
			break;
		}
		return notified;
	}
	
	
	/**
	 * The id travels in the broadcast to the service, while the flag is cleared locally right
	 * away.
	 */
	public void unNotify(int notifID){
		Intent intent = new Intent(NotifConstants.ACTION_CANCEL_NOTIFICATIONS);
		intent.putExtra(NotifConstants.NOTIF_ID, notifID);
		mContext.sendBroadcast(intent);
		setNotified(notifID, false);
	}
	
	public void unNotifyAll(){
		Intent intent = new Intent(NotifConstants.ACTION_CANCEL_NOTIFICATIONS);
		mContext.sendBroadcast(intent);
	}
	
	public void hideFromActivities(){
		showHandler.post(hideRunnable);
	}
	
	public void showInActivities(){
		showHandler.post(showRunnable);
	}
	
	/**
	 * Also sets to zero the stored counter that sendNotification increments, so handing over a new
	 * cursor counts as having read the list.
	 */
	public void sendCursor(Cursor cursor){
			notificationsAdapter.swapCursor(cursor);
			
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
			editor.putInt(NotifConstants.NOTIF_NUMBER, 0);
			editor.commit();
	}
	
	/**
	 * The "only_yipis" extra makes the service treat the request as BROADCAST_YIPI, which cancels
	 * only NORMAL_YIPI and BROADCAST_YIPI.
	 */
	public void unNotifyYipis(){
		Intent intent = new Intent(NotifConstants.ACTION_CANCEL_NOTIFICATIONS);
		intent.putExtra("only_yipis", true);
		mContext.sendBroadcast(intent);
	}

}
