/*
 * A background service, started by the wakeful alarm receiver, that refreshes the newest yipis and
 * checks the routes flag each time it starts. When the yipi refresh ends, on success or on error,
 * it schedules the next run three hours later, releases the receiver's wake lock and stops the
 * service. The routes check runs alongside it and keeps its state in the default shared
 * preferences.
 */
package com.mibelor.app.superyipis;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.android.volley.VolleyError;
import com.mibelor.app.App;
import com.mibelor.app.MainActivity;
import com.mibelor.app.R;
import com.mibelor.app.checker.CheckerConstants;
import com.mibelor.app.common.Log;
import com.mibelor.app.common.interfaces.ErrorListenerId;
import com.mibelor.app.common.interfaces.ListenerId;
import com.mibelor.app.common.interfaces.OnTaskCompletedListener;
import com.mibelor.app.networkwrappers.GenericWrapper;
import com.mibelor.app.networkwrappers.GsonRequest;
import com.mibelor.app.notifications.NotifHelper;

public class SuperYipisService  extends Service {
	
	/**
	 * This is the server variable name and also the preference key for its last value. The same
	 * key with a _first suffix holds the one-time notification flag.
	 */
	public static final String ROUTES_TAG = "routes";

	 @Override
	  public int onStartCommand(Intent intent, int flags, int startId) {
	    super.onStartCommand(intent, flags, startId);
	    checkSuperYipis(intent);
	    checkRoutes();
	    // The service is not restarted if it is killed, so the chain of runs continues only
	    // through the alarm that setNextCheck sets.
	    return START_NOT_STICKY;
	  }

	/**
	 * Notifies only once, when the value first turns on. That needs the first flag still true, a
	 * stored false and a new true; it then clears the first flag, so any later false-to-true
	 * change stays silent. A null response counts as true, and an error stores false.
	 */
	private void checkRoutes(){
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	 	GsonRequest<Boolean> request = new GenericWrapper(this).getVariable(ROUTES_TAG, 
	 			new ListenerId<Boolean>() {
					@Override
					public void onResponse(Boolean response, int connectionId) {
						boolean oldVal = prefs.getBoolean(ROUTES_TAG, false);
						boolean value = (response != null)?response: true;
						boolean first = prefs.getBoolean(ROUTES_TAG+"_first", true);
						if(first && !oldVal && value){
							sendNotification();
							prefs.edit().putBoolean(ROUTES_TAG+"_first", false).commit();
						}
						prefs.edit().putBoolean(ROUTES_TAG, value).commit();
					}
				},
				new ErrorListenerId() {
					@Override
					public void onErrorResponse(VolleyError error,
							int connectionId) {
						prefs.edit().putBoolean(ROUTES_TAG, false).commit();
					}			
				});
		App.getInstance().addToRequestQueue(request);
	}
	
	private void sendNotification() {
		// The id is fixed, so posting again replaces the earlier notification instead of adding
		// another.
		int notificationId = 202;
	    NotificationManager notificationManager = (NotificationManager)
	            this.getSystemService(Context.NOTIFICATION_SERVICE);
	  
	// The PendingIntent to launch our activity if the user selects this notification
	    Intent intent = new Intent(this, MainActivity.class);
	    intent.putExtra("gotoroutes", true);
	    PendingIntent contentIntent = PendingIntent.getActivity(this, 
	            101, intent, 0);
	    String title = this.getString(R.string.new_routes_function);
	    String description = this.getString(R.string.routes_desc);
	    NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
		style.setBigContentTitle(title);
		style.bigText(description);
		// The later setStyle call replaces the earlier one, so the style with the big title is the
		// one shown.
		Notification notification = new NotificationCompat.Builder(this).
				setAutoCancel(true).
				setLights(0xFF, 300, 800).
				setOnlyAlertOnce(true).
				setTicker(description).
				setVibrate(new long[] { 100, 200, 100, 200, 100, 500}).
				setSound((Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/" + NotifHelper.getSound(this)))).
				setSmallIcon(R.drawable.ic_stat_mibelor).
				setStyle( new NotificationCompat.BigTextStyle().bigText(description)).
				setContentIntent(contentIntent)
				.setContentText(description).
				setContentTitle(title)
				.setStyle(style)
				.setPriority(Notification.PRIORITY_MAX)
				.build();

		notificationManager.notify(notificationId, notification);
	}
	  
	/**
	 * The listener fires on both success and error, so the next check is scheduled whatever the
	 * load's outcome.
	 */
	private void checkSuperYipis(final Intent intent){
        NewestYipisController controller = NewestYipisController.getInstance(this);
        controller.newRecentYipisLoad(true, new OnTaskCompletedListener() {
            @Override
            public void onTaskCompleted(Object object) {
                setNextCheck(intent);
            }
        });
	}
	  
	public void  setNextCheck(Intent intent){
	    AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
	    Intent intentToFire = new Intent(this, SuperYipisReceiver.class);
	    intentToFire.setAction(CheckerConstants.ACTION_START_CHECK);
	    intentToFire.addCategory(Intent.CATEGORY_DEFAULT);
	    // The fixed request code 15 with FLAG_UPDATE_CURRENT yields the same PendingIntent on
	    // every run, so set replaces any pending alarm instead of stacking another.
	    PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 15, intentToFire, PendingIntent.FLAG_UPDATE_CURRENT);
	    // 3 * 60 * 60 * 1000 = 10,800,000 ms, which is three hours of elapsed time including
	    // sleep. The wakeup type fires it even while the device sleeps.
	    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (3 * 60 * 60 * 1000L), pendingIntent);
	    Log.i(this.getClass().getSimpleName(), "Ending SuperYipis Service");
	    if(intent != null)
	      SuperYipisReceiver.completeWakefulIntent(intent);
	    
	    this.stopSelf();
	  }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
