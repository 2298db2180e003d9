/*
 * Uploads a user's profile edits to the server in the background and reports progress through the
 * notification bar. A start command with the edit action passes its extras to an AsyncTask. The
 * task turns an optional photo into rotated, JPEG-compressed Base64 text off the main thread, then
 * on the main thread shows an ongoing notification and queues a Volley update request. Success
 * clears cached data, broadcasts a profile update and posts a completion notice. Failure posts a
 * notice whose retry action reopens the edit screen with the same extras. Either outcome stops the
 * service, and destroying it cancels requests still queued under its tag.
 */
package com.mibelor.app.edit;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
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
import com.mibelor.app.networkwrappers.GsonRequest;
import com.mibelor.app.networkwrappers.UserWrapper;
import com.mibelor.app.notifications.NotifConstants;
import com.mibelor.app.profile.controllers.ProfileController;

import java.io.ByteArrayOutputStream;

/**
 * The Service to edit ({@link EditProfileActivity}) user profile.
 * Updates user in asynchronous way and issues notifications.
 */
public class EditProfileService extends Service {
    /**
     * Assigned in onHandleIntent before any edit starts; the notify methods, which run later on
     * the main thread, rely on it already being set.
     */
    private NotificationManager notificationManager;

    public EditProfileService() {
        super();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system restart the service after its process is killed, and such a
        // restart may deliver a null intent, which onHandleIntent ignores.
        super.onStartCommand(intent, flags, startId);
        onHandleIntent(intent);
        return Service.START_STICKY;
    }

    protected void onHandleIntent(Intent intent) {
        // Null intents and any other action are ignored, so no notification is posted and no
        // request is sent for them.
        if (intent != null && intent.getAction() != null
                && intent.getAction().equals("com.mibelor.app.edit.EditConstants.ACTION_EDIT_PROFILE")) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            handleEditProfile(intent);
        }
    }

    /**
     * Reads profile changes from {@code intent}'s extras
     * and pushes them to server asynchronously.
     *
     * @param intent {@link Intent} with handled edit profile action.
     */
    private void handleEditProfile(final Intent intent) {
        // The extras are captured once and read by both halves of the task; whether the uri extra
        // is present decides if a photo is sent at all.
        final Bundle extras = intent.getExtras();
        final Uri photoUri = extras.getParcelable("uri");

        new AsyncTask<Object, Integer, String>() {

            @Override
            protected String doInBackground(Object... spam) {
                // Runs on a background thread so decoding, rotating and compressing never block
                // the UI; the result stays an empty string when there is no uri, the decode yields
                // null, or compression fails.
                PhotosController photoUtils = PhotosController.getInstance(EditProfileService.this);
                String photo64 = "";
                if (photoUri != null) {
                    // The rotation extra counts quarter turns; values above 3 are reduced modulo
                    // 4, so 5 becomes 1 (90 degrees) and 4 becomes 0, which rotate leaves
                    // unchanged.
                    int rotation = extras.getInt("rotation");
                    Bitmap insertBitmap = photoUtils.getImage(photoUri, 1600);
                    if (rotation > 0) {
                        insertBitmap = rotate(insertBitmap,
                                rotation >3 ? rotation % 4 : rotation);
                    }
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();


                    if (insertBitmap != null) {
                        try {
                            // The bitmap is recycled only after compression, when the stream
                            // already holds the bytes; Base64.DEFAULT wraps lines in its output.
                            // OutOfMemoryError is caught separately because it is not an
                            // Exception, and either failure leaves photo64 empty.
                            insertBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                            insertBitmap.recycle();
                            photo64 = Base64.encodeToString(stream.toByteArray(),
                                    Base64.DEFAULT);
                        } catch (OutOfMemoryError err) {
                            err.printStackTrace();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                return photo64;
            }

            @Override
            protected void onPostExecute(String photo64) {
                // Runs on the main thread once the photo work is done, so the request always
                // carries either the encoded photo or an empty string.
                super.onPostExecute(photo64);
                final String name = extras.getString("name");
                String password = extras.getString("password");
                String email = extras.getString("email");
                String url = extras.getString("url");
                String bio = extras.getString("description");
                // update user on server
                final UserSessionInfo userInfo = ProfileController.getInstance(EditProfileService.this).getUserSessionInfo();
                final UserWrapper userWrapper = new UserWrapper(EditProfileService.this);
                // notify user that the update process started
                // (put update notification into notification status panel)
                notifyEditStarted();
                // All fields go out in one request; the success listener runs its steps in order
                // and calls notifyCompletion last, because that method stops the service.
                GsonRequest<Object> publishRequest = userWrapper.Update(userInfo.getUserId(),
                        userInfo.getToken(), name, password, email, url, bio, photo64,
                        new ListenerId<Object>() {
                            @Override
                            public void onResponse(Object o, int requestId) {
                                if (!name.isEmpty()) {
                                    // Update cached credentials
                                    ProfileController.getInstance(EditProfileService.this).updateCredentials(name);
                                }
                                // clear cached image
                                PhotosController.getInstance(EditProfileService.this).clear(userInfo.getUserId());
                                // update app's profile information
                                App.refreshProfile();
                                // Sent only after the cached image has been cleared and the app
                                // profile refresh started, so receivers of this action are told
                                // once the local caches have been updated.
                                Intent updateIntent = new Intent("com.mibelor.app.UPDATE_PROFILE");
                                // send broadcast that we updated the profile
                                sendBroadcast(updateIntent);
                                // notify user that update finished
                                //(issued UI update to status panel and stop service)
                                notifyCompletion();
                            }

                        }, new ErrorListenerId() {
                            @Override
                            public void onErrorResponse(VolleyError error, int requestCode) {
                                // The original intent is passed on so the retry notification can
                                // rebuild the same extras, including photo uri and rotation.
                                notifyError(intent);
                            }
                        });

                // Volley's DefaultRetryPolicy waits 60000 ms on the first attempt and allows 3
                // retries; before each retry the timeout grows by 50 times its current value, so
                // the second attempt waits 60000 + 3000000 = 3060000 ms.
                publishRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 3, 50.0F)); //1 min
                publishRequest.setId(3345);

                // The class's simple name is the tag that onDestroy later uses to cancel this
                // service's queued requests.
                App.getInstance().addToRequestQueue(publishRequest, getClass().getSimpleName());
            }
        }.execute();
    }

    /**
     * Util method that rotates bitmap by {@code realRotation} quarter turns.
     */
    private Bitmap rotate(Bitmap rotate, int realRotation) {
        // Converts quarter turns to degrees; a null bitmap, zero and a full 360-degree turn return
        // the input untouched. createBitmap with filtering yields a rotated copy, and on
        // OutOfMemoryError the unrotated original is returned.
        int rotation = realRotation * 90;
        if (rotate != null && rotation > 0 && rotation != 360) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            try {
                rotate = Bitmap.createBitmap(rotate, 0, 0, rotate.getWidth(), rotate.getHeight(), matrix, true);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
        return rotate;
    }

    /**
     * Posts to the main looper so the notification is built on the main thread whatever thread
     * calls it. It is ongoing with an indeterminate progress bar under EDIT_ID, so it stays until
     * the completion or error notice reuses that id.
     */
    private void notifyEditStarted() {
        /**
         * notify user with update starting notification
         */
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
                builder.setStyle(new NotificationCompat.BigTextStyle());
                builder.setTicker(getString(R.string.updating_profile));
                builder.setContentTitle(getString(R.string.updating_profile));
                builder.setSmallIcon(R.drawable.ic_stat_mibelor);
                builder.setProgress(0, 0, true);
                builder.setOngoing(true);
                builder.setContentIntent(PendingIntent.getActivity(EditProfileService.this, 101, new Intent(EditProfileService.this, MainActivity.class), 0));
                Notification notification = builder.build();
                notificationManager.notify(NotifConstants.EDIT_ID, notification);
            }
        });
    }

    /**
     * Reposting EDIT_ID replaces the ongoing progress notice in place, while PUBLISH_NOTIF_ID is a
     * separate notification that is cancelled. The later setContentIntent call overrides the
     * earlier one, so taps use pIntent. The vibrate pattern waits 200 ms, then vibrates for 500
     * ms.
     */
    private void notifyCompletion() {
        /**
         * notify user with update completion notification
         */
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent compIntent = new Intent(EditProfileService.this, MainActivity.class);
                final PendingIntent pIntent = PendingIntent.getActivity(EditProfileService.this, 0, compIntent, 0);
                notificationManager.cancel(NotifConstants.PUBLISH_NOTIF_ID);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
                builder.setTicker(getString(R.string.profile_updated_ok));
                builder.setContentTitle(getString(R.string.profile_updated_ok));
                builder.setContentIntent(PendingIntent.getActivity(EditProfileService.this, 101, new Intent(EditProfileService.this, MainActivity.class), 0));
                builder.setSmallIcon(R.drawable.ic_stat_mibelor);
                builder.setVibrate(new long[]{200, 500});
                builder.setContentIntent(pIntent);
                Notification notification = builder.build();
                notificationManager.notify(NotifConstants.EDIT_ID, notification);
                stopSelf();
            }
        });
    }

    /**
     * FLAG_UPDATE_CURRENT makes a repeated failure overwrite the extras of an existing matching
     * PendingIntent. EDIT_ID is cancelled before it is reposted, so the ongoing notice disappears
     * and a fresh error notice with a retry action appears before the service stops.
     */
    private void notifyError(final Intent intent) {
        /**
         * notify user with update error notification offering a retry
         */
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent retryIntent = new Intent(EditProfileService.this, EditProfileActivity.class);
                retryIntent.putExtras(intent.getExtras());
                final PendingIntent pIntent = PendingIntent.getActivity(EditProfileService.this, 0, retryIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationManager.cancel(NotifConstants.EDIT_ID);
                NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
                builder.setStyle(style);
                builder.setTicker(getString(R.string.profile_update_error));
                builder.setContentTitle(getString(R.string.profile_update_error));
                builder.setSmallIcon(R.drawable.ic_stat_mibelor);
                builder.addAction(R.drawable.ic_action_send, getString(R.string.retry), pIntent);
                builder.setVibrate(new long[]{200, 500});
                builder.setContentIntent(pIntent);
                Notification notification = builder.build();
                notificationManager.notify(NotifConstants.EDIT_ID, notification);
                stopSelf();
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service can only be started.
        return null;
    }

    @Override
    public void onDestroy() {
        // On the success and error paths stopSelf is called from inside the callbacks, so the
        // update request has already finished when this cancellation runs.
        App.getInstance().cancelPendingRequests(getClass().getSimpleName());
        super.onDestroy();
    }
}
