/*
 * requestUpdates builds the PendingIntent for the service, then connects a new GoogleApiClient.
 * onConnected requests updates at the configured interval with that intent and disconnects at
 * once. getRequestPendingIntent returns null before the first requestUpdates. The intent it
 * returns is the one to hand to DetectionRemover.
 */
package com.mibelor.app.recognition;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;

/**
 * Asks Play services for activity recognition updates every DETECTION_INTERVAL_MILLISECONDS,
 * delivered to ActivityRecognitionIntentService.
 */
public class DetectionRequester implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	private final Context mContext;
	/**
	 * Set by requestUpdates and kept after the client is gone, since updates keep arriving through
	 * it.
	 */
	private PendingIntent mActivityRecognitionPendingIntent;
	private GoogleApiClient mClient;

	public DetectionRequester(Context context) {
		mContext = context;
	}

	public PendingIntent getRequestPendingIntent() {
		return mActivityRecognitionPendingIntent;
	}

	/**
	 * The PendingIntent exists as soon as this returns; the request itself is sent once Play
	 * services is connected.
	 */
	public void requestUpdates() {
		Intent intent = new Intent(mContext, ActivityRecognitionIntentService.class);
		// Request code 0 with FLAG_UPDATE_CURRENT returns the same PendingIntent for this service
		// each time, updating it in place, so repeated calls do not create separate intents.
		mActivityRecognitionPendingIntent = PendingIntent.getService(mContext, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		// Each call builds a new client; this object receives both its connection and failure
		// callbacks.
		mClient = new GoogleApiClient.Builder(mContext, this, this).addApi(ActivityRecognition.API).build();
		mClient.connect();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(mClient,
				RecognitionConstants.DETECTION_INTERVAL_MILLISECONDS, mActivityRecognitionPendingIntent);
		// Updates are delivered to the PendingIntent, so the client is not kept connected after
		// the request.
		mClient.disconnect();
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// No updates are requested on failure, but the PendingIntent stays set.
		mClient = null;
	}
}
