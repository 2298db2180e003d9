package com.mibelor.app.checker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mibelor.app.App;
import com.mibelor.app.common.Log;
import com.mibelor.app.common.YipiUtils;
import com.mibelor.app.common.interfaces.ErrorListenerId;
import com.mibelor.app.common.interfaces.ListenerId;
import com.mibelor.app.datatypes.PushNotification;
import com.mibelor.app.datatypes.UserSessionInfo;
import com.mibelor.app.datatypes.Yipi;
import com.mibelor.app.location.LocationController;
import com.mibelor.app.networkwrappers.GsonDateAdapter;
import com.mibelor.app.networkwrappers.GsonRequest;
import com.mibelor.app.networkwrappers.YipiWrapper;
import com.mibelor.app.notifications.NotifConstants;
import com.mibelor.app.notifications.NotificationsController;
import com.mibelor.app.profile.controllers.ProfileController;
import com.mibelor.app.recognition.ActivityRecognitionHelper;
import com.mibelor.app.recognition.RecognitionConstants;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The Class CheckerService.
 */
public class CheckerService extends Service {

	/** The locationController. */
	private LocationController locationController = null;

	/** The extended yipis to pass over. */
	private ArrayList<Yipi> extendedYipis;

	/** The notificationsController. */
	private NotificationsController notificationsController;

	/** Previous state of the movement. Static, so it outlives each check's service instance. */
	private static int prevMovementState = 0;

	/** The TAG. */
	public static final String TAG = "Checker";

	/** The last intent that launched this service. It is the {@link CheckerAlarmReceiver} intent. */
	private Intent executingIntent;

	/* (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate() {
		super.onCreate();
		locationController = LocationController.getInstance(this);
		notificationsController = NotificationsController.getInstance(this);
		extendedYipis = new ArrayList<Yipi>();

		YipiUtils.writeExternalStoragePrivateFile(getClass(), "Creating Checker service", this);
		Log.i(getClass().getSimpleName(), "Creating Checker service");
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		// Intent received from the CheckerAlarmReceiver
		executingIntent = intent;

		YipiUtils.writeExternalStoragePrivateFile(getClass(), "Start Checking, Intent received", this);
		Log.i(getClass().getSimpleName(), "Start Checking, Intent received");

		checkInBackground();
		// START_STICKY lets the system restart the service with a null intent.
		return START_STICKY;
	}

	/**
	 * Check in background.
	 * 
	 * Code to check executed on background
	 */
	public void checkInBackground() {

		// If Google Play Services is available
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {

			Location bestLocation = locationController.getLocation();

			// if null is an error obtaining the Location
			if (bestLocation == null) {
				incDelay();
			} else {

				int movementState = ActivityRecognitionHelper.getMovementState(this);

				switch (movementState) {
				// Returns because the request listeners schedule the next check. The stored delay
				// is kept as it is.
				case RecognitionConstants.STATE_NOT_UPDATED:
					// Check without touching the delay
					prevMovementState = movementState;
					check(bestLocation, false);
					return;

				// Falls through to setNextCheck with the increased delay and sends no request.
				case RecognitionConstants.STATE_MOVING_FAST:
					// Moving fast, don't check
					YipiUtils.writeExternalStoragePrivateFile(getClass(), "Moving fast, programming next Check", this);
					Log.i(getClass().getSimpleName(), "Moving fast, programming next Check");
					incDelay();
					prevMovementState = movementState;
					break;

				// The delay is reset only when the movement state differs from the previous run,
				// so a steady state keeps backing off through check.
				default:
					// If the movement state changed, reset the delay before checking
					if (prevMovementState != movementState) {
						YipiUtils.writeExternalStoragePrivateFile(getClass(), "Movement status updated, reseting delay", this);
						Log.i(getClass().getSimpleName(), "Movement status updated, reseting delay");
						resetDelay();
					}

					// Update the movement flag
					prevMovementState = movementState;

					// Finally check
					check(bestLocation, false);
					// Return without scheduling here, because the request's response or error
					// listener calls setNextCheck. Falling through would set the alarm and stop
					// the service before the response arrives.
					return;
				}
			}
		} else {
			YipiUtils.writeExternalStoragePrivateFile(getClass(), "Google Play Services unavailable", this);
			Log.i(getClass().getSimpleName(), "Google Play Services unavailable");
			incDelay();
		}

		// This is reached only when no request was sent: no location, moving fast, or Google Play
		// Services unavailable. Each of these paths has already increased the delay.
		setNextCheck();
	}

	// Code to find Yipis Flag
	/**
	 * Check in the background.
	 *
	 * @param location : User current Location
	 * @param calledFromNotification : if called from outside the scheduled check
	 */
	public void check(Location location, boolean calledFromNotification) {

		YipiUtils.writeExternalStoragePrivateFile(getClass(), "Checking service for yipis flag", this);
		Log.i(getClass().getSimpleName(), "Checking service for yipis flag");

		YipiWrapper wrapper = new YipiWrapper(this);
		UserSessionInfo sessionInfo = ProfileController.getInstance(this).getUserSessionInfo();

		final double latitude = location.getLatitude();
		final double longitude = location.getLongitude();
		
		// The request is tagged with TAG, so onDestroy can cancel it.
		GsonRequest<Pair<Double, Object>> request = wrapper.Check(latitude, longitude, sessionInfo.getUserId(), sessionInfo.getToken(),

				new ListenerId<Pair<Double, Object>>() {

					/* (non-Javadoc)
					 * @see com.android.volley.Response.Listener#onResponse(java.lang.Object)
					 */
					@Override
					public void onResponse(Pair<Double, Object> result, int id) {

						// Default values for No yipis and no notification Yipis
						int flag = 0;
						// A null result keeps flag 0, so nothing is active and unNotifyYipis runs.
						// extendedYipis keeps its earlier value.
						if (result != null) {
							// The same count is sent at three label precisions. For example,
							// 40.416775 gives "40.416775", "40.42" and "40.4168". Locale.US forces
							// '.' so the label's ", " separator stays unambiguous on any device.
							long value = 0;
							if (result.first != null)
								value = result.first.longValue();

					        // Separate the analytics by grid size
					        EasyTracker.getInstance(CheckerService.this).send(MapBuilder
					            .createEvent("Yipis",     // Event category (required)
					                         "Check",  // Event action (required)
					                         String.format(Locale.US, "%f, %f",latitude, longitude),   // Event label
					                         value)            // Event value
					          
					          .build()
					      );
					        // Another grid
					        EasyTracker.getInstance(CheckerService.this).send(MapBuilder
						            .createEvent("Yipis",     // Event category (required)
						                         "Check2",  // Event action (required)
						                         String.format(Locale.US, "%1$.2f, %2$.2f",latitude, longitude),   // Event label
						                         value)            // Event value
						          .build()
						      );
					        // Another grid
					        EasyTracker.getInstance(CheckerService.this).send(MapBuilder
						            .createEvent("Yipis",     // Event category (required)
						                         "Check4",  // Event action (required)
						                         String.format(Locale.US, "%1$.4f, %2$.4f",latitude, longitude),   // Event label
						                         value)            // Event value
						          .build()
						      );

							// intValue truncates the value, and the analyzer reads only its two
							// lowest bits.
							if (result.first != null)
								// Load Analyzer flag
								flag = result.first.intValue();

							// Any second value that is not a List clears extendedYipis.
							if (result.second != null && result.second instanceof List) {
								extendedYipis = parseNotificationYipis(result.second);
							} else
								extendedYipis = null;
						} else
							YipiUtils.writeExternalStoragePrivateFile(getClass(), "Error on getFlag", CheckerService.this);

						// Create an analyzer with the flag and check if the flag is on
						CheckFlagAnalyzer flagAnalyzer = new CheckFlagAnalyzer(flag);

						if (flagAnalyzer.isNearYipisActive()) {

							// Coordinates are stored as floats, which drops some precision.
							double checkLatitude =location.getLatitude();
							double checkLongitude = location.getLongitude();

							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CheckerService.this);
							SharedPreferences.Editor editor = prefs.edit();
							editor.putFloat("checkLatitude", (float) checkLatitude);
							editor.putFloat("checkLongitude", (float) checkLongitude);
							editor.commit();

							// Found Yipi, notify
							notifyYipis(flagAnalyzer.isYipisActive(), flagAnalyzer.isBroadcastYipisActive());

							// Check when Notifiy was called from outside
							if (calledFromNotification || prevMovementState == RecognitionConstants.STATE_IDLE) {
								incDelay();
							} else {
								resetDelay();
							}

						} else {
							// Not Found Yipi, update notification if present

							unNotifyYipis();

							// Check when Notifiy was called from outside
							if (!calledFromNotification) {
								incDelay();
							}
						}

						// Seek the next search, whether successful or not
						setNextCheck();
					}

				},

				new ErrorListenerId() {

					@Override
					public void onErrorResponse(VolleyError error, int id) {

						// A failed request backs off and still schedules the next check, which
						// also stops the service.
						incDelay();
						setNextCheck();

						error.printStackTrace();
					}
				});

		// fix the default policy: reduce retries
		request.setRetryPolicy(new DefaultRetryPolicy(60000, 3, 1));

		//TODO: fix number of retries

		// general queue policy
		App.getInstance().addToRequestQueue(request, TAG);
	}

	/**
	 * Parses the notification yipis.
	 *
	 * @param notifYipis : Getting the Yipis data from the Server
	 * @return the array list of extended Yipis : We will use those yipis with time and username, to be notified
	 */
	private ArrayList<Yipi> parseNotificationYipis(Object notifYipis) {

		// Gson serializes the object back to JSON and reads each element as a Yipi, with dates
		// handled by GsonDateAdapter. An empty list gives an empty result.
		ArrayList<Yipi> extendedYipis = new ArrayList<Yipi>();

		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(Date.class, new GsonDateAdapter());
		Gson gson = gsonBuilder.create();

		// Convert x to String and then String to JsonArray
		String yipis = gson.toJson(notifYipis);
		JsonParser parser = new JsonParser();
		JsonArray jArray = parser.parse(yipis).getAsJsonArray();

		// Convert the Object jsonArray to a List of Yipis
		Yipi yipi = null;
		for (JsonElement obj : jArray) {
			yipi = gson.fromJson(obj, Yipi.class);

			extendedYipis.add(yipi);
		}

		return extendedYipis;
	}

	/**
	 * Notify yipis that exists.
	 * 
	 * Notify personal yipi if exists.
	 * Notify broadcast yipi if exists.
	 * At least one yipi should exists
	 *
	 * @param yipisActive the yipis_active
	 * @param broadcastYipisActive the broadcast_yipis_active
	 */
	public void notifyYipis(boolean yipisActive, boolean broadcastYipisActive) {

		Intent notifyIntent;

		// For the moment we will always notify: first personal then broadcast

		// Yipi found
		if (yipisActive) {
			// The personal yipi is expected at index 0 and the broadcast yipi at index 1. This
			// needs extendedYipis to be non-null with enough elements.
			Yipi foundYipi = extendedYipis.get(0);

			notifyIntent = new Intent(NotifConstants.ACTION_NOTIFY_CHECK);
			notifyIntent.putExtra("push", new PushNotification(foundYipi));
			// Restricting the intent to this package, with stopped packages included, delivers it
			// to the app's own receiver even while the app is in the stopped state.
			notifyIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			notifyIntent.setPackage(getPackageName());

			// Broadcast the intent to the NotificationsController
			sendBroadcast(notifyIntent);
		}

		// Broadcast Yipi found
		if (broadcastYipisActive) {
			Yipi foundBroadcastYipi = extendedYipis.get(1);

			notifyIntent = new Intent(NotifConstants.ACTION_NOTIFY_CHECK);
			notifyIntent.putExtra("push", new PushNotification(foundBroadcastYipi));
			notifyIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			notifyIntent.setPackage(getPackageName());

			// Broadcast the intent to the NotificationsController
			sendBroadcast(notifyIntent);
		}
	}

	/**
	 * Un notify yipis in the NotificationsController
	 */
	public void unNotifyYipis() {
		notificationsController.unNotifyYipis();
	}

	/**
	 * Sets the next check.
	 */
	public void setNextCheck() {

		// Alarm Manager to launch the next search of Yipis
		AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

		// Intent to Broadcast Receiver CheckerAlarmReceiver
		Intent i = new Intent(this, CheckerAlarmReceiver.class);

		// Add the action
		i.setAction(CheckerConstants.ACTION_START_CHECK);

		// Add the category
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Request code 15 and the same intent give the same PendingIntent each time. Setting it
		// again replaces the earlier alarm, so at most one check is pending.
		PendingIntent pi = PendingIntent.getBroadcast(this, 15, i,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// From KitKat on, set may be batched and delivered late, so setExact keeps the interval
		// precise.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + getDelay(), pi);
		} else {
			am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + getDelay(), pi);
		}

		YipiUtils.writeExternalStoragePrivateFile(getClass(), "Ending Checking Service", this);
		Log.i(getClass().getSimpleName(), "Ending Checking Service");

		YipiUtils.writeExternalStoragePrivateFile(getClass(), "Ending Checking Service", this);
		// This releases the wake lock taken by CheckerAlarmReceiver. executingIntent is null when
		// START_STICKY restarts the service without an intent.
		if (executingIntent != null){
			CheckerAlarmReceiver.completeWakefulIntent(executingIntent);
		}
		// Stopping triggers onDestroy, which cancels any queued requests tagged TAG.
		stopSelf();
	}

	/**
	 * Doubles the stored delay, up to the maximum delay.
	 */
	private void incDelay() {

		//Calculate next initialDelay
		long initialDelay = getCheckerPrefs().getLong(CheckerConstants.CHECK_STORED_TIME, CheckerConstants.CHECK_MIN_DELAY);

		// The delay doubles up to the cap. Starting from the default, it goes 30 s, 60, 120, 240,
		// 480, then stays at 480 s.
		if (2 * initialDelay <= CheckerConstants.CHECK_MAX_DELAY) {
			initialDelay = 2 * initialDelay;
		} else {
			initialDelay = CheckerConstants.CHECK_MAX_DELAY;
		}

		YipiUtils.writeExternalStoragePrivateFile(getClass(), "NoYipis, incDelay to: " + Long.toString(initialDelay/1000) + "s", this);
		Log.i(getClass().getSimpleName(), "NoYipis, incDelay to: " + Long.toString(initialDelay/1000) + "s");

		// Store/Update delay in ms
		storeDelay(initialDelay);
	}

	/**
	 * Resets the delay to the initial delay.
	 */
	private void resetDelay() {
		storeDelay(CheckerConstants.CHECK_MIN_DELAY);
	}

	/**
	 * Store delay to reuse it in the next checks.
	 *
	 * @param delay in miliseconds
	 */
	private void storeDelay(long delay) {
		SharedPreferences prefs = getCheckerPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(CheckerConstants.CHECK_STORED_TIME, delay);
		editor.commit();
	}

	/**
	 * Gets the delay over Shared Preferences
	 *
	 * @return the delay
	 */
	private long getDelay() {
		// Falls back to CHECK_MIN_DELAY when nothing has been stored.
		return getCheckerPrefs().getLong(CheckerConstants.CHECK_STORED_TIME, CheckerConstants.CHECK_MIN_DELAY);
	}

	/**
	 * Gets the shared preferences over the file CheckerConstants.CHECK_PREFS_FILE.
	 *
	 * @return the checker prefs
	 */
	private SharedPreferences getCheckerPrefs() {
		// This is a separate file from the default preferences that hold checkLatitude and
		// checkLongitude.
		return getSharedPreferences(CheckerConstants.CHECK_PREFS_FILE, Context.MODE_PRIVATE);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		App.getInstance().cancelPendingRequests(TAG);
		super.onDestroy();
	}
}
