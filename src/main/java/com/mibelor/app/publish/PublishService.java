/*
 * Publishes a post in the background from an intent carrying the publish action and extras:
 * message, location, an optional photo Uri with its rotation, and two share flags. onHandleIntent
 * sets the notification manager field and hands over to handlePublishYipi, whose AsyncTask encodes
 * the photo off the main thread and then queues one request built by YipiWrapper. All
 * notifications share PUBLISH_NOTIF_ID, so each state replaces the one before. Success stores the
 * result and refreshes the app; failure offers a retry through PublishActivity. Both paths end by
 * stopping the service, and onDestroy cancels any request still queued.
 */
package com.mibelor.app.publish;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;
import com.mibelor.app.App;
import com.mibelor.app.MainActivity;
import com.mibelor.app.R;
import com.mibelor.app.common.PhotosController;
import com.mibelor.app.common.interfaces.ErrorListenerId;
import com.mibelor.app.common.interfaces.ListenerId;
import com.mibelor.app.datatypes.UserSessionInfo;
import com.mibelor.app.datatypes.Yipi;
import com.mibelor.app.networkwrappers.GsonRequest;
import com.mibelor.app.networkwrappers.YipiWrapper;
import com.mibelor.app.notifications.NotifConstants;
import com.mibelor.app.placeline.controllers.PlacelineController;
import com.mibelor.app.profile.controllers.ProfileController;

import java.io.ByteArrayOutputStream;

public class PublishService extends Service {

	/**
	 * Assigned only when the publish action arrives; the three notify methods depend on it, so it
	 * must be set before handlePublishYipi runs.
	 */
	private NotificationManager notificationManager;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY lets the system recreate the service after it is killed, and such a restart
		// can deliver a null intent, which onHandleIntent ignores.
		super.onStartCommand(intent, flags, startId);
		onHandleIntent(intent);
		return START_STICKY;
	}

	protected void onHandleIntent(Intent intent) {

		// A null intent or any other action does nothing and leaves the service running.
		if (intent != null && intent.getAction() != null) {
			if (intent.getAction().equals(
					"com.mibelor.app.publish.PublishConstants.ACTION_PUBLISH_YIPI")) {
				notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

				handlePublishYipi(intent);
			}
		}
	}

	private void handlePublishYipi(final Intent intent) {

		// The extras bundle and its "location" entry must be present; only "photo" may be missing,
		// in which case an empty string is sent in place of an image.
		final Bundle extras = intent.getExtras();
		final Uri photoUri = (Uri) extras.getParcelable("photo");
		(new AsyncTask<Object, Integer, String>() {

			@Override
			protected String doInBackground(Object... params) {
				PhotosController photoUtils = PhotosController
						.getInstance(PublishService.this);
				String photo64 = "";
				if (photoUri != null) {
					int rotation = extras.getInt("rotation");

					Bitmap insertBitmap = photoUtils.getImage(photoUri, 1600);
					// Rotation counts quarter turns; values above 3 are reduced mod 4, so 5
					// becomes 1 (90 degrees), and 4 becomes 0, which rotate skips.
					if (rotation > 0) {
						insertBitmap = rotate(insertBitmap, rotation > 3 ? rotation % 4 : rotation);
					}

					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					if (insertBitmap != null) {
						try {
							// The bitmap is recycled once its JPEG bytes are in the stream. Any
							// failure, including running out of memory, falls back to an empty
							// string, so the post is still sent without a photo.
							insertBitmap.compress(Bitmap.CompressFormat.JPEG, 80,
									stream);
							insertBitmap.recycle();
							photo64 = Base64.encodeToString(
									stream.toByteArray(), Base64.DEFAULT);

						} catch (OutOfMemoryError e) {
							e.printStackTrace();
							photo64 = "";
						}

						catch (Exception ex) {
							ex.printStackTrace();
							photo64 = "";
						}
					}
				}
				return photo64;
			}

			@Override
			protected void onPostExecute(String photo64) {
				super.onPostExecute(photo64);
				String message = extras.getString("message");
				Location location = extras.getParcelable("location");
				// share is a bitmask in which each flag other than -1 names one bit: twitter 0 and
				// facebook 1 give 1 + 2 = 3. The compound assignment casts Math.pow's double back
				// to int. A missing flag reads as 0, and equal flags add the same power twice, so
				// 0 and 0 give 2.
				int share = 0;
				int twitter_flag = extras.getInt("twitter_flag");
				int facebook_flag = extras.getInt("facebook_flag");

				if (twitter_flag > -1) {
					share += Math.pow(2, twitter_flag);
				}
				if (facebook_flag > -1) {
					share += Math.pow(2, facebook_flag);
				}

				UserSessionInfo userInfo = ProfileController.getInstance(
						PublishService.this).getUserSessionInfo();
				YipiWrapper yipiWrapper = new YipiWrapper(PublishService.this);
				// Posted before the request is queued, so the progress notification is showing
				// while the request is in flight.
				notifyPublishmentStarted();
				GsonRequest<Yipi> publishRequest = 
						yipiWrapper.CreateYipi(
								location.getLatitude(),
								location.getLongitude(),
								message, userInfo.getUserId(),
								userInfo.getToken(), photo64, share,
								new ListenerId<Yipi>() {
									@Override
									public void onResponse(Yipi publishedYipi,
											int mRequestId) {
										// On a null response none of this runs: the progress
										// notification stays and the service is not stopped.
										if (publishedYipi != null) {
											
											ContentResolver cr = getContentResolver();
											Uri yipiUri = Uri.parse("content://com.mibelor.app.provider/yipis/profile");

											cr.insert(yipiUri, publishedYipi.getContentValues());
											
											App.refreshPlaceline();
											App.refreshProfile();
											
											PlacelineController.getInstance(
													PublishService.this)
													.newPosition(true);

											notifyCompletion();
										}
									}
								}, new ErrorListenerId() {
									@Override
									public void onErrorResponse(
											VolleyError error, int mRequestId) {
										notifyError(intent);
									}
								});
				// Volley uses a 60 s first timeout and up to 3 retries. Each retry adds the current
				// timeout, so the second attempt waits 120 s.
				publishRequest.setRetryPolicy(new DefaultRetryPolicy(60000,
						3, 1f));

				publishRequest.setId(25623);

				// Queued under the class's simple name, which is the tag that onDestroy cancels.
				App.getInstance().addToRequestQueue(publishRequest,
						getClass().getSimpleName());
			}

		}).execute();
	}
	
	/**
	 * Multiplies the quarter-turn count by 90 to get degrees. A null bitmap, 0 degrees or 360
	 * degrees returns the input unchanged. If the rotated copy can't be allocated, the original is
	 * returned, and the caller then recycles whichever bitmap comes back.
	 */
	private Bitmap rotate(Bitmap insertBitmap, int rotation){
		rotation *= 90;
		if (insertBitmap!=null && rotation > 0 && rotation != 360) {
			// CREATE A MATRIX FOR THE MANIPULATION
			Matrix matrix = new Matrix();
			// ROTATE THE BIT MAP
			matrix.postRotate(rotation);

			try {
				// "RECREATE" THE NEW BITMAP
				insertBitmap = Bitmap.createBitmap(insertBitmap, 0, 0,
						insertBitmap.getWidth(), insertBitmap.getHeight(),
						matrix, true);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		}
		return insertBitmap;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
    /**
     * Each notify method posts its work to the main looper, so the notification is built on the
     * main thread whichever thread calls it.
     */
    private void notifyPublishmentStarted() {
    	
    	Handler mainHandler = new Handler(Looper.getMainLooper());
    	Runnable myRunnable = new Runnable() {
             @Override
             public void run() {
            	 NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
                 builder.setStyle(new NotificationCompat.BigTextStyle());
                 builder.setTicker(getString(R.string.sending_yipi));
                 builder.setContentTitle(getString(R.string.sending_yipi));
                 builder.setSmallIcon(R.drawable.ic_stat_mibelor);
                 // An indeterminate progress bar marked ongoing, so it can't be swiped away while
                 // the upload runs.
                 builder.setProgress(0, 0, true);
                 builder.setOngoing(true);
                 // Tapping opens MainActivity; FLAG_UPDATE_CURRENT reuses any matching
                 // PendingIntent with request code 100.
                 builder.setContentIntent(PendingIntent.getActivity(PublishService.this, 100,
                		new Intent(PublishService.this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
                 Notification notif = builder.build();
                 notificationManager.notify(NotifConstants.PUBLISH_NOTIF_ID, notif);
             }
        };
        
        mainHandler.post(myRunnable);
    }
    


    /**
     * Cancels the progress notification, posts a success one that opens MainActivity, removes the
     * saved "message" preference, then stops the service.
     */
    private void notifyCompletion() {
    	
    	Handler mainHandler = new Handler(Looper.getMainLooper());
    	Runnable myRunnable = new Runnable() {
             @Override
             public void run() {
            	 Intent i = new Intent(PublishService.this, MainActivity.class);

                 PendingIntent pIntent = PendingIntent.getActivity(PublishService.this, 0, i, 0);
                 notificationManager.cancel(NotifConstants.PUBLISH_NOTIF_ID);

                 NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
                 builder.setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.yipi_posted_ok_desc)));
                 builder.setTicker(getString(R.string.yipi_posted_ok));
                 builder.setContentTitle(getString(R.string.yipi_posted_ok));
                 builder.setSmallIcon(R.drawable.ic_stat_mibelor);
                 builder.setVibrate(new long[]{200,500});
                 builder.setContentIntent(pIntent);

                 Notification notif = builder.build();
                 
                 SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(PublishService.this).edit();
                 e.remove("message");
                 e.commit();

                 notificationManager.notify(NotifConstants.PUBLISH_NOTIF_ID, notif);
                 
                 stopSelf();
             }
        };
        
        mainHandler.post(myRunnable);
    }
    
	

    /**
     * Replaces the progress notification with an error notification whose tap and Retry action
     * both reopen PublishActivity with the original extras, then stops the service.
     */
    private void notifyError(final Intent intent) {
    	
    	
    	Handler mainHandler = new Handler(Looper.getMainLooper());
    	Runnable myRunnable = new Runnable() {
             @Override
             public void run() {
            	 Intent i = new Intent(PublishService.this, PublishActivity.class);
                 i.putExtras(intent.getExtras());

                 // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent,
                 // so a later failure's retry carries its own extras rather than earlier ones.
                 PendingIntent pIntent = PendingIntent.getActivity(PublishService.this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                 notificationManager.cancel(NotifConstants.PUBLISH_NOTIF_ID);
                 NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                 NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
                 builder.setStyle(bigTextStyle);
                 builder.setTicker(getString(R.string.yipi_post_error));
                 builder.setContentTitle(getString(R.string.yipi_post_error));
                 builder.setSmallIcon(R.drawable.ic_stat_mibelor);
                 builder.addAction(R.drawable.ic_action_send, getString(R.string.retry), pIntent);
                 builder.setVibrate(new long[]{200,500});
                 builder.setContentIntent(pIntent);
                 Notification notif = builder.build();
                 notificationManager.notify(NotifConstants.PUBLISH_NOTIF_ID, notif);

                 stopSelf();
             }
        };
        
        mainHandler.post(myRunnable);
        
    }

    @Override
    public void onDestroy() {
    	// Drops every queued request carrying this class's name, including a publish still in
    	// progress.
    	App.getInstance().cancelPendingRequests(getClass().getSimpleName());
    	super.onDestroy();
    }
}
