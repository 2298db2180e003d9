/*
 * Keeps the latest recognised activity and the time it was seen in a private preferences file,
 * mirrored in static fields that are read lazily, and maps them to one of the movement states in
 * RecognitionConstants. setCurrentActivity writes both values together, and getMovementState
 * treats data older than TIME_MAX_LAST_UPDATE as not updated.
 */
package com.mibelor.app.recognition;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.location.DetectedActivity;

public class ActivityRecognitionHelper {
	
	/**
	 * A null field means the value has not yet been read from preferences; the first getter call
	 * loads it.
	 */
	private static Long lastUpdate = null;
	private static Integer currentActivity = null;
	
	/**
	 * Cached from the first context passed in; every later call reuses it.
	 */
	private static SharedPreferences prefs = null;
	

	private static SharedPreferences getPrefs(Context ctx) {
		if (prefs==null){
			prefs = ctx.getSharedPreferences(RecognitionConstants.RECOGNITION_PREFERENCES, Context.MODE_PRIVATE);
		}
		return prefs;
	}
	
	public static Integer getCurrentActivity(Context ctx){
		if(currentActivity==null){
			currentActivity = getPrefs(ctx).getInt(RecognitionConstants.KEY_PREVIOUS_ACTIVITY, DetectedActivity.UNKNOWN);
		}
		return currentActivity;
	}
	
	private static Long getLastUpdate(Context ctx){
		if(lastUpdate==null){
			// Defaults to 0 when nothing is stored, so the state reads as not updated until the
			// first write.
			lastUpdate = getPrefs(ctx).getLong(RecognitionConstants.KEY_LAST_UPDATE_TIME,0L);
		}
		return lastUpdate;
	}
	
	
	public static void setCurrentActivity(Context ctx, Integer activity, Long updateTime){
		getPrefs(ctx)
			.edit()
			.putInt(RecognitionConstants.KEY_PREVIOUS_ACTIVITY, activity)
			.putLong(RecognitionConstants.KEY_LAST_UPDATE_TIME, updateTime)
			.commit();
		currentActivity = activity;
		lastUpdate = updateTime;
	}
	
	public static int getMovementState(Context ctx){
		// With the 180000 ms limit, an update made 200 s ago is stale and returns NOT_UPDATED
		// whatever activity is stored.
		if(System.currentTimeMillis() - getLastUpdate(ctx) > RecognitionConstants.TIME_MAX_LAST_UPDATE){
			return RecognitionConstants.STATE_NOT_UPDATED;
		}
		
		int activity = getCurrentActivity(ctx);
		switch (activity) {
		case DetectedActivity.IN_VEHICLE:
		case DetectedActivity.ON_BICYCLE:
		case DetectedActivity.RUNNING:
			return RecognitionConstants.STATE_MOVING_FAST;

		case DetectedActivity.ON_FOOT:
		case DetectedActivity.WALKING:
			return RecognitionConstants.STATE_MOVING_SLOW;

		case DetectedActivity.STILL:
		case DetectedActivity.UNKNOWN:
		case DetectedActivity.TILTING:
			return RecognitionConstants.STATE_IDLE;
			
		// Any other activity type falls through to NOT_UPDATED.
		default:
			break;
		}
		
		return RecognitionConstants.STATE_NOT_UPDATED;
		
	}
	
}
