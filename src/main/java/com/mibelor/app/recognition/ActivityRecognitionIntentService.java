/*
 * Receives activity recognition results on a worker thread, logs the most probable activity with
 * its confidence, and stores that activity through ActivityRecognitionHelper when the confidence
 * is high enough. Intents that carry no recognition result are ignored. The stored type and time
 * are what getMovementState reads later.
 */
package com.mibelor.app.recognition;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.mibelor.app.common.Log;

public class ActivityRecognitionIntentService extends IntentService {
	public static final String TAG = "ActivityRecognitionIntentService";

	public ActivityRecognitionIntentService() {
        // Name the worker thread after the class.
        super(ActivityRecognitionIntentService.class.getSimpleName());
    }
	
	@Override
	protected void onHandleIntent(Intent intent) {
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result =
                    ActivityRecognitionResult.extractResult(intent);
            DetectedActivity mostProbableActivity = result.getMostProbableActivity();
            int confidence = mostProbableActivity.getConfidence();
            int activityType = mostProbableActivity.getType();
            
            // The readable name is used only in the log line; the helper stores the raw activity
            // type.
            String activityName="";
            switch (activityType) {
            case DetectedActivity.IN_VEHICLE:
				activityName = "In vehicle";
				break;
            case DetectedActivity.ON_BICYCLE:
				activityName = "On bicycle";
				break;
            case DetectedActivity.ON_FOOT:
				activityName = "On foot";
				break;
            case DetectedActivity.RUNNING:
            	activityName = "Running";
				break;
            case DetectedActivity.STILL:
            	activityName = "Still";
				break;
            case DetectedActivity.TILTING:
            	activityName = "Tilting";
				break;
            case DetectedActivity.WALKING:
            	activityName = "Walking";
				break;
				
            default:
            	activityName = "Unknown";
				break;
			}
            Log.d(TAG, "Activity Type: " + activityName + 
                    " - Confidence: "+ confidence);
            
            // Only results at 70 or above replace the stored activity. At 65 the previous value
            // and its time stay as they are, so if three minutes pass without a confident result,
            // getMovementState reports not updated.
            if(confidence >= 70){
            	ActivityRecognitionHelper.setCurrentActivity(getBaseContext(), activityType, System.currentTimeMillis());
            }
        }
		
	}

}
