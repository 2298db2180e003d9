/*
 * Collects the options for a new post, turns valid text into a publish intent, fetches the user's
 * logins and builds the login prompt. One instance is kept in a static field and handed out by
 * getInstance, which rebinds it to the caller's context on every call. The setters keep the share
 * flags, location and photo between calls. publish validates the text, then insertYipi packs those
 * values with the message into an ACTION_PUBLISH_YIPI intent, which goes back through the listener
 * and is not sent here.
 */
package com.mibelor.app.publish;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Editable;
import android.view.MenuItem;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.mibelor.app.App;
import com.mibelor.app.MainActivity;
import com.mibelor.app.R;
import com.mibelor.app.basecomponents.BasicController;
import com.mibelor.app.common.interfaces.ListenerId;
import com.mibelor.app.common.interfaces.OnTaskCompletedListener;
import com.mibelor.app.datatypes.UserLogin;
import com.mibelor.app.datatypes.UserSessionInfo;
import com.mibelor.app.networkwrappers.GsonRequest;
import com.mibelor.app.networkwrappers.LoginServiceWrapper;
import com.mibelor.app.profile.controllers.ProfileController;

import java.util.List;

public class PublishController extends BasicController {

    /**
     * Shared instance, created on the first getInstance call.
     */
    private static PublishController publishController = null;
    AsyncTask task = null;
    AlertDialog loginAlertDialog = null;
    private Context mContext = null;
    /**
     * Stays -1 until setFacebookFlag is called, and is passed unchanged as the FACEBOOK_FLAG
     * extra.
     */
    private int facebookFlag = -1;
    /**
     * Same default as the Facebook flag; sent as the TWITTER_FLAG extra.
     */
    private int twitterFlag = -1;
    private Location location = null;
    private Uri photoUri = null;

    private PublishController(Context context) {
        super(context);
        mContext = context;
    }

    public static PublishController getInstance(Context context) {
        if (publishController == null) {
            publishController = new PublishController(context);
        }
        // Runs on every call, not only on creation, so dialogs and requests use the most recent
        // caller's context.
        publishController.setContext(context);
        return publishController;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dropping the cached dialog makes the next getLoginDialog build a new one for the current
        // context.
        loginAlertDialog = null;

        // Only a task that is still running is cancelled, with interruption allowed.
        if (task != null && task.getStatus().equals(AsyncTask.Status.RUNNING)) {
            task.cancel(true);
        }
    }

    public void setFacebookFlag(int facebookFlag) {
        this.facebookFlag = facebookFlag;
    }

    public void setTwitterFlag(int twitterFlag) {
        this.twitterFlag = twitterFlag;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setPhotoUri(Uri photoUri) {
        this.photoUri = photoUri;
    }

    public void publish(Editable editable, MenuItem item, int rotation, OnTaskCompletedListener listener) {

        if (ui != null) {
            ui.close();
        }

        UserSessionInfo userInfo = ProfileController.getInstance(mContext).getUserSessionInfo();
        if (editable != null) {
            String yipi = editable.toString();
            // Checks run in order: missing session (reported only when a ui is attached), blank
            // text, then more than 256 characters; only text that passes them all reaches
            // insertYipi. For example, "   " trims to length 0 and reports yipi_min_length, and a
            // 257-character message reports yipi_max_length.
            if (userInfo == null && ui != null) {
                ui.setError(R.string.error_login);
            } else if (yipi == null || yipi.isEmpty() || yipi.trim().length() == 0) {
                if (ui != null) {
                    ui.setError(R.string.yipi_min_length);
                    listener.onTaskCompleted(R.string.yipi_min_length);
                }
            } else if (yipi.length() > 256) {
                if (ui != null) {
                    ui.setError(R.string.yipi_max_length);
                    listener.onTaskCompleted(R.string.yipi_max_length);
                }
            } else {
                insertYipi(yipi, rotation, item, listener);
            }
        } else {
            // A null Editable counts as too short, and here the listener is told even when no ui
            // is attached.
            if (ui != null) {
                ui.setError(R.string.yipi_min_length);
            }
            listener.onTaskCompleted(R.string.yipi_min_length);
        }

    }

    private void insertYipi(String message, int rotation, MenuItem item, OnTaskCompletedListener listener) {

        // Sends at most one analytics event. A link with an image extension, a youtube mention or
        // an attached photo sends the first event, any other link sends the second, and text
        // without "://" sends none.
        if (message.contains("://") && (message.contains(".jpg") || message.contains(".png") || message.contains(".png") || message.contains("youtube") || photoUri != null))
            EasyTracker.getInstance(mContext).send(MapBuilder.createEvent("Yipis", "Content", "Yipi with :// and Image or Youtube", 1L).build());
        else if (message.contains("://"))
            EasyTracker.getInstance(mContext).send(MapBuilder.createEvent("Yipis", "Content", "Yipi with ://", 1L).build());

        Intent actionIntent = new Intent(PublishConstants.ACTION_PUBLISH_YIPI);
        actionIntent.putExtra(PublishConstants.Y_LOCATION, location);
        actionIntent.putExtra(PublishConstants.FACEBOOK_FLAG, facebookFlag);
        actionIntent.putExtra(PublishConstants.TWITTER_FLAG, twitterFlag);
        actionIntent.putExtra(PublishConstants.PHOTO, photoUri);
        actionIntent.putExtra(PublishConstants.MESSAGE, message);
        actionIntent.putExtra(PublishConstants.ROTATION, rotation);
        // Lets the broadcast also reach receivers in applications that are in the stopped state.
        actionIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // The caller receives the intent and decides how to send it.
        listener.onTaskCompleted(actionIntent);
    }

    public void getUserLogins(final OnTaskCompletedListener listener) {
        UserSessionInfo session = ProfileController.getInstance(mContext).getUserSessionInfo();
        LoginServiceWrapper loginServiceWrapper = new LoginServiceWrapper(mContext);
        GsonRequest<List<UserLogin>> loginRequest = loginServiceWrapper.GetLogins(session.getUserId(), session.getToken(), new ListenerId<List<UserLogin>>() {
            @Override
            public void onResponse(List<UserLogin> response, int id) {
                // An empty or null response is reported as null, so callers only ever see
                // non-empty lists.
                if (listener != null) {
                    if (response != null && !response.isEmpty()) {
                        listener.onTaskCompleted(response);
                    } else {
                        listener.onTaskCompleted(null);
                    }
                }
                // Runs after the listener whether or not one was given.
                onConnectionFinished(id);
            }
        }, basicErrorListenerId);
        addToQueue(loginRequest);
    }

    public AlertDialog getLoginDialog() {

        // The dialog is built once and cached until onStop clears it or setLoginDialog replaces
        // it.
        if (loginAlertDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(R.string.login);
            builder.setMessage(R.string.log_for_yipi);
            builder.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The dialog listeners read mContext at click time, so they use whichever
                    // context is current then. Login starts MainActivity with the "gotologin"
                    // extra after App.refreshPlaceline.
                    Intent logIntent = new Intent(mContext, MainActivity.class);
                    logIntent.putExtra("gotologin", true);
                    App.refreshPlaceline();
                    mContext.startActivity(logIntent);
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel closes the current context only if it is an Activity.
                    if (mContext instanceof Activity)
                        ((Activity) mContext).finish();
                }
            });
            // The dialog can't be dismissed with back, so the user must choose one of the two
            // buttons.
            builder.setCancelable(false);

            loginAlertDialog = builder.create();
        }
        return loginAlertDialog;
    }

    public void setLoginDialog(AlertDialog alertDialog) {
        loginAlertDialog = alertDialog;
    }

    @Override
    public void setContext(Context ctx) {
        // Stores the context only in this class's field, without calling the base class.
        this.mContext = ctx;
    }

    public Context getmContext() {
        return mContext;
    }

    public void setmContext(Context mContext) {
        this.mContext = mContext;
    }
}
