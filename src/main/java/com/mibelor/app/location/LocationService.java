package com.mibelor.app.location;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.format.DateUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.mibelor.app.common.Log;
import com.mibelor.app.common.YipiUtils;
import com.mibelor.app.recognition.DetectionRemover;
import com.mibelor.app.recognition.DetectionRequester;

public class LocationService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Updates arrive about every 30 s, never faster than every 15 s, and only after a move of at
     * least 5 m.
     */
    private static final long FASTEST_INTERVAL = DateUtils.SECOND_IN_MILLIS * 15;
    private static final long FIX_TIME = DateUtils.SECOND_IN_MILLIS * 30;
    IBinder mBinder = new LocalBinder();    // declaring object of LocalBinder class
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private DetectionRemover mDetectionRemover;
    private DetectionRequester mDetectionRequester;
    private final Handler mRetryHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();

        // Creating the controller here registers its receiver before the first location update can
        // arrive.
        LocationController.getInstance(this);

        mDetectionRequester = new DetectionRequester(this);
        mDetectionRemover = new DetectionRemover(this);

        startActivityRecognition();

        mLocationRequest = LocationRequest.create();
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
        mLocationRequest.setInterval(FIX_TIME);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        mLocationRequest.setSmallestDisplacement(5.0F);

        // getGoogleApiClient builds a new client only when this one is null, so this instance is
        // the one reused.
        mGoogleApiClient = new GoogleApiClient.Builder(this, this, this).addApi(LocationServices.API).build();

        YipiUtils.writeExternalStoragePrivateFile(getClass(), "Creating LocationService", this);
    }

    private boolean servicesConnected() {
        int resp = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        return resp == ConnectionResult.SUCCESS;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        YipiUtils.writeExternalStoragePrivateFile(getClass(), "Starting LocationService", this);

        if (servicesConnected()) {
            // If the client is not connected
            if (!mGoogleApiClient.isConnected()) {
                mGoogleApiClient = getGoogleApiClient();
                // If a request is not already underway
                if (!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
                    connectLocationClient();
                    YipiUtils.writeExternalStoragePrivateFile(getClass(), "Connecting LocationClient", this);
                }
            }
        }

        // START_STICKY has the system restart the service after it is killed, with a null intent.
        return START_STICKY;
    }

    private void connectLocationClient() {
        mGoogleApiClient.connect();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // The updates requested in startUpdates and the connection end with the service.
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, updatesIntent());
        }
        mGoogleApiClient.disconnect();
        mRetryHandler.removeCallbacksAndMessages(null);
        stopActivityRecognition();
        super.onDestroy();
    }

    @Override
    public void onConnected(Bundle bundle) {
        YipiUtils.writeExternalStoragePrivateFile(getClass(), "LocationClient Connected", this);

        // Updates are requested again on every connection, including reconnects. The fixed request
        // code and FLAG_UPDATE_CURRENT make the new request replace the old one.
        startUpdates();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        YipiUtils.writeExternalStoragePrivateFile(getClass(), "LocationClient disconnected", this);

        Log.i(getClass().getSimpleName(), "LocationClient disconnected");
    }

    /**
     * In response to a request to start updates, send a request to Location Services
     */
    public void startUpdates() {
        PendingIntent pendingIntent = updatesIntent();

        FusedLocationProviderApi locationProviderApi = LocationServices.FusedLocationApi;
        locationProviderApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, pendingIntent);
    }

    /**
     * The PendingIntent that updates are requested with, and removed by in onDestroy.
     */
    private PendingIntent updatesIntent() {
        // Updates come back as broadcasts with this action, which LocationReceiver stores.
        Intent intent = new Intent(LocationConstants.ACTION_LOCATION_UPDATED);

        return PendingIntent.getBroadcast(this, LocationConstants.BROADCAST_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // Called if the connection to Google Play Services fails
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Start a new attempt to connect to Location Services after the fix interval, so a lasting
        // failure does not retry at once again and again
        mRetryHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                connectLocationClient();
            }
        }, FIX_TIME);
    }

    public GoogleApiClient getGoogleApiClient() {
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this, this, this).addApi(LocationServices.API).build();
        }

        return mGoogleApiClient;
    }

    /**
     * Start recognition of physical activities
     */
    private void startActivityRecognition() {
        // Start the update process if Google Play services are available
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            // Request activity recognition updates
            mDetectionRequester.requestUpdates();
        }
    }

    /**
     * Stop recognition of physical activities
     */
    private void stopActivityRecognition() {
        // Stop the update process if Google Play services are available
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            mDetectionRemover.removeUpdates(mDetectionRequester.getRequestPendingIntent());

            // Cancel the PendingIntent
            mDetectionRequester.getRequestPendingIntent().cancel();
        }
    }

    /**
     * Bound clients in the same process get direct access to the running service.
     */
    public class LocalBinder extends Binder {
        // creating a method, which will be return service instance when calling
        // localbinder object
        public LocationService getServerInstance() {
            return LocationService.this;
        }
    }
}
