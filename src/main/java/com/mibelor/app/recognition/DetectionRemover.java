/*
 * removeUpdates stores the intent and connects a new GoogleApiClient with this object as both
 * callbacks. onConnected then removes the updates for that intent and disconnects, so each call
 * uses one short-lived connection. If the connection fails, nothing is removed.
 */
package com.mibelor.app.recognition;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;

/**
 * Removes the activity recognition updates that DetectionRequester asked for with the same
 * PendingIntent.
 */
public class DetectionRemover implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	private final Context mContext;
	/**
	 * Kept between removeUpdates and the asynchronous onConnected.
	 */
	private PendingIntent mCurrentIntent;
	private GoogleApiClient mClient;

	public DetectionRemover(Context context) {
		mContext = context;
	}

	public void removeUpdates(PendingIntent requestIntent) {
		mCurrentIntent = requestIntent;
		mClient = new GoogleApiClient.Builder(mContext, this, this).addApi(ActivityRecognition.API).build();
		mClient.connect();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(mClient, mCurrentIntent);
		// Disconnects right after issuing the removal, without waiting for its result.
		mClient.disconnect();
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Drops the client, so the removal is never sent for this call.
		mClient = null;
	}
}
