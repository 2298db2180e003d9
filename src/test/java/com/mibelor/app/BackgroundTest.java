/*
 * Exercises the app's background work through AppHarness. It covers location fixes reaching
 * LocationHelper's store and LocationController's listeners, and recognized activities turning
 * into a movement state. It also covers the scheduled checker that calls Yipi/Check and posts a
 * notification, and the content provider's tables. Each test launches the app or calls its
 * services, plays the host until the expected effect appears, then asserts on stored state,
 * preferences, alarms or the requests the server recorded.
 */
package com.mibelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.mibelor.app.datatypes.Yipi;
import com.mibelor.app.location.LocationConstants;
import com.mibelor.app.location.LocationController;
import com.mibelor.app.location.LocationHelper;
import com.mibelor.app.location.LocationService;
import com.mibelor.app.networkwrappers.GsonDateAdapter;
import com.mibelor.app.notifications.NotificationsIntentService;
import com.mibelor.app.recognition.ActivityRecognitionHelper;
import com.mibelor.app.recognition.ActivityRecognitionIntentService;
import com.mibelor.app.recognition.RecognitionConstants;
import com.mibelor.app.storage.YipiDataBaseHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** J58-J60, J62: location updates, activity recognition, the checker and the content provider. */
public class BackgroundTest extends AppHarness {

    @Test
    public void aFixReachesTheStoreAndTheListeners() {
        // launch has already given the (LAT, LON) fix, so the fixes here use other places to be
        // told apart.
        launch();
        List<Location> heard = new ArrayList<>();
        LocationController.getInstance(app()).addLocationChangedListener(heard::add);
        fix(41.387015, 2.170047);
        await("the fix", () -> !heard.isEmpty());
        // The listener, the stored last location and the controller's current location all carry
        // the new fix.
        assertEquals(41.387015, heard.get(heard.size() - 1).getLatitude(), 1e-6);
        assertEquals(41.387015, LocationHelper.getLastLocation(app()).getLatitude(), 1e-6);
        assertEquals(41.387015, LocationController.getInstance(app()).getLocation().getLatitude(), 1e-6);

        // While the position is locked, a fix reaches the listeners as the locked place.
        Location locked = new Location("locked");
        locked.setLatitude(40.0);
        locked.setLongitude(-3.0);
        LocationController.getInstance(app()).lockPosition(locked);
        fix(41.5, 2.2);
        // The store keeps the real 41.5, while the listener's last call carries the locked 40.0;
        // the extra pump gives that call time to land.
        await("the stored fix", () -> LocationHelper.getLastLocation(app()).getLatitude() == 41.5);
        pump(300);
        assertEquals(40.0, heard.get(heard.size() - 1).getLatitude(), 1e-6);

        // An update that carries no location leaves the stored one.
        app().sendBroadcast(new Intent(LocationConstants.ACTION_LOCATION_UPDATED).putExtra("available", true));
        pump(300);
        assertEquals(41.5, LocationHelper.getLastLocation(app()).getLatitude(), 1e-6);
    }

    /** Requests left by earlier runs of the app in this JVM. */
    private final java.util.Set<PendingIntent> earlier = ActivityRecognition.ActivityRecognitionApi.getRequests().keySet();

    /**
     * Skips requests in earlier, which are taken when the test instance is built, before launch.
     * It returns the first one whose saved intent targets ActivityRecognitionIntentService, after
     * asserting its interval is DETECTION_INTERVAL_MILLISECONDS, or null when none is left.
     */
    private PendingIntent recognitionRequest() {
        for (Map.Entry<PendingIntent, Long> request : ActivityRecognition.ActivityRecognitionApi.getRequests().entrySet()) {
            if (!earlier.contains(request.getKey()) && ActivityRecognitionIntentService.class.getName().equals(
                    shadowOf(request.getKey()).getSavedIntent().getComponent().getClassName())) {
                assertEquals(RecognitionConstants.DETECTION_INTERVAL_MILLISECONDS, request.getValue().longValue());
                return request.getKey();
            }
        }
        return null;
    }

    @Test
    public void recognizedActivitiesGiveTheMovementState() throws Exception {
        launch();
        assertTrue(started(LocationService.class));
        await("the recognition request", () -> recognitionRequest() != null);
        // Until a result arrives, the helper reports STATE_NOT_UPDATED.
        assertEquals(RecognitionConstants.STATE_NOT_UPDATED, ActivityRecognitionHelper.getMovementState(app()));

        // The device recognizes a confident activity.
        recognitionRequest().send(app(), 0, new Intent().putExtra(ActivityRecognitionResult.EXTRA_ACTIVITY_TYPE, DetectedActivity.IN_VEHICLE)
                .putExtra(ActivityRecognitionResult.EXTRA_CONFIDENCE, 90));
        // Sending the request's PendingIntent starts ActivityRecognitionIntentService through
        // hostStep; IN_VEHICLE at confidence 90 becomes STATE_MOVING_FAST.
        await("the stored activity", () -> ActivityRecognitionHelper.getMovementState(app()) == RecognitionConstants.STATE_MOVING_FAST);
        assertTrue(started(ActivityRecognitionIntentService.class));

        // An unsure one is not stored.
        recognitionRequest().send(app(), 0, new Intent().putExtra(ActivityRecognitionResult.EXTRA_ACTIVITY_TYPE, DetectedActivity.STILL)
                .putExtra(ActivityRecognitionResult.EXTRA_CONFIDENCE, 40));
        pump(300);
        // The pump gives the confidence-40 result time to be handled, after which the state must
        // still be MOVING_FAST.
        assertEquals(RecognitionConstants.STATE_MOVING_FAST, ActivityRecognitionHelper.getMovementState(app()));

        // Walking is moving slowly.
        recognitionRequest().send(app(), 0, new Intent().putExtra(ActivityRecognitionResult.EXTRA_ACTIVITY_TYPE, DetectedActivity.WALKING)
                .putExtra(ActivityRecognitionResult.EXTRA_CONFIDENCE, 90));
        await("walking", () -> ActivityRecognitionHelper.getMovementState(app()) == RecognitionConstants.STATE_MOVING_SLOW);

        // Stopping LocationService must also remove this test's recognition request.
        stopService(LocationService.class);
        await("the removal", () -> recognitionRequest() == null);
        // The location updates end with the service too.
        fix(41.0, 2.0);
        pump(300);
        // The stored latitude stays at LAT from launch's fix, so the 41.0 fix reached nothing.
        assertEquals(LAT, LocationHelper.getLastLocation(app()).getLatitude(), 1e-6);
    }

    @Test
    public void theCheckerNotifiesTheYipisOfThePlaceAndBacksOff() {
        // Another user's yipi at the device's own place gives the check something to notify.
        post(newUser("xavi"), "check me", LAT, LON);
        launch();
        // check_stored_time holds the delay, in ms, that the checker stored for its next check.
        long first = app().getSharedPreferences("check_prefs_file", Context.MODE_PRIVATE).getLong("check_stored_time", 0);
        // At start-up there was no fix yet, so the next check was put off for twice the delay.
        assertEquals(60000, first);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm next = checkerAlarm(alarms);
        // Sending the alarm's PendingIntent runs the check at once, and expectCall returns the
        // Yipi/Check body the server recorded.
        JsonObject check = expectCall("Yipi/Check", () -> {
            try {
                next.operation.send();
            } catch (PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
        });
        // The check is made at the device's launch fix.
        assertEquals(LAT, check.get("latitude").getAsDouble(), 1e-6);
        // The notification is looked up under NotificationsIntentService with id -1.
        await("the notification", () -> notification(NotificationsIntentService.class, -1) != null);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).contains("checkLatitude"));

        // Standing still, each check backs off further than the one before.
        ActivityRecognitionHelper.setCurrentActivity(app(), DetectedActivity.STILL, System.currentTimeMillis());
        // With the user still, the stored delay doubles with each check: 60000, then 120000.
        assertEquals(60000, checkAgain(alarms));
        assertEquals(120000, checkAgain(alarms));
    }

    /** The checker's scheduled alarm, or null. */
    private static ShadowAlarmManager.ScheduledAlarm checkerAlarm(ShadowAlarmManager alarms) {
        // Matched by the receiver class name at the end of the saved intent's component; returns
        // the first match, or null when no checker alarm is scheduled.
        return alarms.getScheduledAlarms().stream().filter(alarm -> shadowOf(alarm.operation)
                .getSavedIntent().getComponent().getClassName().endsWith("CheckerAlarmReceiver")).findFirst().orElse(null);
    }

    /** Fires the checker's alarm and returns the delay it stores for the check after. */
    private long checkAgain(ShadowAlarmManager alarms) {
        ShadowAlarmManager.ScheduledAlarm next = checkerAlarm(alarms);
        // fireAlarm runs the alarm as if it were due. Waiting for a new alarm makes sure the
        // checker has scheduled its next check before the delay is read.
        expectCall("Yipi/Check", () -> alarms.fireAlarm(next));
        await("the next check", () -> checkerAlarm(alarms) != null);
        return app().getSharedPreferences("check_prefs_file", Context.MODE_PRIVATE).getLong("check_stored_time", 0);
    }

    private static Yipi yipi(String id, String message) {
        // Builds a Yipi as the service's JSON would give it, with the id used as both YipiId and
        // RowKey. CreationTime uses the /Date(ms)/ form, read through GsonDateAdapter.
        String json = "{\"YipiId\":\"" + id + "\",\"PositionId\":\"11370621570406\",\"PartitionKey\":\"11370621570406\",\"RowKey\":\""
                + id + "\",\"Type\":1,\"UserId\":\"1\",\"UserName\":\"ana\",\"Message\":\"" + message
                + "\",\"Latitude\":40.4,\"Longitude\":-3.7,\"CreationTime\":\"/Date(1700000000000)/\"}";
        return new GsonBuilder().registerTypeAdapter(Date.class, new GsonDateAdapter()).create().fromJson(json, Yipi.class);
    }

    /**
     * args fill the ? placeholders of selection, and the cursor is closed once counted.
     */
    private static int count(Uri uri, String selection, String... args) {
        try (Cursor cursor = app().getContentResolver().query(uri, null, selection, args, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void theProviderKeepsEachListInItsTable() {
        ContentResolver resolver = app().getContentResolver();
        // Each URI names one list, and the asserts show that rows go only to the table of the URI
        // used.
        Uri profile = Uri.parse("content://com.mibelor.app.provider/yipis/profile");
        Uri superYipis = Uri.parse("content://com.mibelor.app.provider/yipis/superyipis/");
        Uri near = Uri.parse("content://com.mibelor.app.provider/nearyipi/");
        Uri freak = Uri.parse("content://com.mibelor.app.provider/nearyipi/freakyipis");

        resolver.insert(profile, yipi("1", "mine").getContentValues());
        assertEquals(1, count(profile, null));
        // The profile row does not show under superyipis, so the two are separate tables.
        assertEquals(0, count(superYipis, null));

        resolver.bulkInsert(near, new ContentValues[]{yipi("2", "near a").getContentValues(), yipi("3", "near b").getContentValues()});
        resolver.bulkInsert(freak, new ContentValues[]{yipi("4", "freak").getContentValues()});
        assertEquals(2, count(near, null));
        // An empty selection counts the same two rows as null.
        assertEquals(2, count(near, ""));
        assertEquals(1, count(freak, null));

        ContentValues changed = new ContentValues();
        changed.put("Message", "edited");
        // update returns the number of rows changed, here the single row with YipiId 1.
        assertEquals(1, resolver.update(profile, changed, "YipiId = ?", new String[]{"1"}));
        assertEquals(1, count(profile, "Message = ?", "edited"));

        resolver.delete(near, null, null);
        assertEquals(0, count(near, null));
        // Deleting every near row leaves the freakyipis row, so near and freak are separate tables
        // too.
        assertEquals(1, count(freak, null));

        Uri drafts = Uri.parse("content://com.mibelor.app.provider/drafts");
        ContentValues draft = new ContentValues();
        draft.put("Message", "a draft");
        resolver.insert(drafts, draft);
        assertEquals(1, count(drafts, "Message = ?", "a draft"));
        try {
            resolver.query(Uri.parse("content://com.mibelor.app.provider/unknown"), null, null, null, null);
            // Reached only if query does not throw, and then it always fails.
            assertFalse("an unknown path is refused", true);
        } catch (UnsupportedOperationException expected) {
            // Refused.
        }

        // A database left by an older version is upgraded in place.
        YipiDataBaseHelper helper = new YipiDataBaseHelper(app());
        // Marking the file as version 15 and reopening makes the helper upgrade it, ending at
        // version 20.
        helper.getWritableDatabase().setVersion(15);
        helper.close();
        assertEquals(20, new YipiDataBaseHelper(app()).getReadableDatabase().getVersion());
    }
}
