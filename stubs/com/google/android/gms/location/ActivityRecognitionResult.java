// Stand-in for Google Play services' ActivityRecognitionResult: the result travels in the Intent's extras.
package com.google.android.gms.location;

import android.content.Intent;

public class ActivityRecognitionResult {
    public static final String EXTRA_ACTIVITY_TYPE = "com.google.android.location.internal.EXTRA_ACTIVITY_TYPE";
    public static final String EXTRA_CONFIDENCE = "com.google.android.location.internal.EXTRA_CONFIDENCE";

    private final DetectedActivity mostProbable;

    public ActivityRecognitionResult(DetectedActivity mostProbable) {
        this.mostProbable = mostProbable;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_ACTIVITY_TYPE);
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        if (!hasResult(intent)) {
            return null;
        }
        // Only the most probable activity is rebuilt; the library's result also lists the other
        // probable activities and the time.
        return new ActivityRecognitionResult(new DetectedActivity(
                intent.getIntExtra(EXTRA_ACTIVITY_TYPE, DetectedActivity.UNKNOWN),
                intent.getIntExtra(EXTRA_CONFIDENCE, 0)));
    }

    public DetectedActivity getMostProbableActivity() {
        return mostProbable;
    }
}
