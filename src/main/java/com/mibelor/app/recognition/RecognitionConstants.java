/*
 * Shared names and values for activity recognition: the preference file and keys used by
 * ActivityRecognitionHelper, the movement states it returns, its staleness limit, the detection
 * interval, and intent actions and extra keys.
 */
package com.mibelor.app.recognition;

public class RecognitionConstants {
	
	public static final String RECOGNITION_PREFERENCES = "preferences.recognition";
	public static final String KEY_LAST_UPDATE_TIME = "preference.recognition.update_time";
	public static final String KEY_PREVIOUS_ACTIVITY = "preference.recognition.previous_activity";
	
	/**
	 * These are the values getMovementState returns; 0 covers both stale data and activity types
	 * that are not mapped.
	 */
	public static final int STATE_NOT_UPDATED = 0;
	public static final int STATE_IDLE = 1;
	public static final int STATE_MOVING_SLOW = 2;
	public static final int STATE_MOVING_FAST = 3;
	
	/**
	 * In milliseconds: 180000 ms is three minutes, after which a stored activity counts as stale.
	 */
	public static final int TIME_MAX_LAST_UPDATE = 180000;
	
	public static final int MAX_RETRYS = 5;
	
    public final static int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    // Milliseconds per second
    public static final int MILLISECONDS_PER_SECOND = 1000;
    // The detection interval in seconds
    public static final int DETECTION_INTERVAL_SECONDS = 20;
    // The detection interval in milliseconds
    public static final int DETECTION_INTERVAL_MILLISECONDS =
            MILLISECONDS_PER_SECOND * DETECTION_INTERVAL_SECONDS;
	
    public static final String ACTION_REFRESH_STATUS_LIST =
            "com.mibelor.activityrecognition.ACTION_REFRESH_STATUS_LIST";
    // Category for Intent
    public static final String CATEGORY_LOCATION_SERVICES =
            "com.mibelor.activityrecognition.CATEGORY_LOCATION_SERVICES";
    public static final String ACTION_CONNECTION_ERROR =
            "com.mibelor.activityrecognition.ACTION_CONNECTION_ERROR";
	
    // The extra key for the error code
    public final static String EXTRA_CONNECTION_ERROR_CODE =
            "com.mibelor.activityrecognition.EXTRA_CONNECTION_ERROR_CODE";

    // The extra key for the error message
    public final static String EXTRA_CONNECTION_ERROR_MESSAGE =
            "com.mibelor.activityrecognition.EXTRA_CONNECTION_ERROR_MESSAGE";

	public static final String STATE_RECOGNITION_UPDATED = "5887";
}
