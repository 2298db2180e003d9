// Stand-in for Google Play services' activity recognition. No sensor is modelled: the API keeps the
// requested PendingIntents, and whoever plays the device sends a result to them.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ActivityRecognition {
    public static final Api API = new Api("ActivityRecognition.API");
    public static final ActivityRecognitionApi ActivityRecognitionApi = new ActivityRecognitionApi();

    public static class ActivityRecognitionApi {
        private final Map<PendingIntent, Long> requests = new LinkedHashMap<PendingIntent, Long>();

        public synchronized PendingResult<Status> requestActivityUpdates(GoogleApiClient client, long intervalMillis,
                                                                         PendingIntent callbackIntent) {
            requests.put(callbackIntent, intervalMillis);
            return new PendingResult<Status>(Status.SUCCESS);
        }

        public synchronized PendingResult<Status> removeActivityUpdates(GoogleApiClient client,
                                                                        PendingIntent callbackIntent) {
            requests.remove(callbackIntent);
            return new PendingResult<Status>(Status.SUCCESS);
        }

        /**
         * Not part of the library's API: it gives a copy of the kept requests so that a test can
         * send results to them.
         */
        public synchronized Map<PendingIntent, Long> getRequests() {
            return new LinkedHashMap<PendingIntent, Long>(requests);
        }
    }
}
