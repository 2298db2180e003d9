/*
 * Drives push messages, super and freak yipis, private messages and the notification bell through
 * the running app. Each test first seeds data on the server through api calls or the helpers, then
 * launches screens and waits on what they show. Pushes are broadcasts of the cloud messaging
 * receive action, and the notifications they cause are looked up by numeric id on
 * NotificationsIntentService through posted. Assertions check started intents, rows in the content
 * provider, shared preferences, scheduled alarms and the server call bodies captured by
 * expectCall.
 */
package com.mibelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.mibelor.app.notifications.NotificationsActivity;
import com.mibelor.app.notifications.NotificationsIntentService;
import com.mibelor.app.privatemail.PrivateYipisActivity;
import com.mibelor.app.profile.activity.BlockedUsersActivity;
import com.mibelor.app.superyipis.FreakYipisActivity;
import com.mibelor.app.superyipis.SuperYipisService;
import com.mibelor.app.views.AlertView;
import com.mibelor.app.yipis.YipiDetailsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.function.Predicate;

/** J47-J52, J61: super and freak yipis, private messages, notifications and pushes. */
public class NotifyTest extends AppHarness {

    /**
     * Reads the session token from a user object returned by newUser; api calls that act as that
     * user pass it next to the user id.
     */
    private static String token(JsonObject session) {
        return session.get("Token").getAsString();
    }

    /** A yipi at (lat, lon) that another user has favourited, which makes it a super yipi. */
    private JsonObject superYipi(String message, double lat, double lon) {
        // The author and the fan are separate users, so the favourite comes from someone other
        // than the writer.
        JsonObject yipi = post(newUser("star"), message, lat, lon);
        JsonObject fan = newUser("fan");
        api("User/CheckFavouriteYipi", "userId", id(fan), "token", token(fan), "positionId", yipi.get("PositionId").getAsString(),
                "yipiId", yipi.get("YipiId").getAsString());
        return yipi;
    }

    /** The push service delivers a message, as Google's would. */
    private void push(String type, String shortUrl, String userId, String userName, String data) {
        // The category matches the app's package so that its receiver picks the broadcast up; each
        // extra is one field of the push payload, and the tests read each notification back under
        // the same number as its type string, so type 5 is looked up as 5.
        app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.mibelor.app")
                .putExtra("type", type).putExtra("shortUrl", shortUrl).putExtra("userId", userId)
                .putExtra("userName", userName).putExtra("data", data));
    }

    /**
     * Returns the notification NotificationsIntentService currently shows under this id, or null
     * once it is gone, and the tests wait on both cases.
     */
    private Notification posted(int id) {
        return notification(NotificationsIntentService.class, id);
    }

    @Test
    public void theInspirationTabsListSuperYipis() {
        // Placed 0.002 degrees north of the device's latitude, so the yipi lands near the device's
        // place and appears in the closest tab.
        superYipi("super near Sol", LAT + 0.002, LON);
        Activity main = launch();
        ((ListView) main.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView())
                .performItemClick(null, MainActivity.INSPIRATION, MainActivity.INSPIRATION);
        // Choosing the inspiration entry swaps fragments; pumping lets the pager and its tabs be
        // created before they are looked up.
        pump(300);
        ViewPager pager = (ViewPager) main.findViewById(R.id.tabs_pager);
        // Each page holds its own list with the same id, so the list is found inside the pager's
        // child and not in the activity.
        ListView closest = (ListView) pager.getChildAt(0).findViewById(R.id.inspiration_yipis);
        await("the closest", () -> rows(closest).toString().contains("super near Sol"));
        // The row texts also carry the place name, so the closest tab must show the city of the
        // yipi.
        assertTrue(rows(closest).toString(), rows(closest).toString().contains("Madrid"));
        pager.setCurrentItem(1);
        pump(300);
        ListView newest = (ListView) pager.getChildAt(1).findViewById(R.id.inspiration_yipis);
        await("the newest", () -> rows(newest).toString().contains("super near Sol"));
        // Tapping a row of the closest list must start the yipi details screen, read from the next
        // started activity.
        tapRow(closest, "super near Sol");
        Intent open = shadowOf(app()).getNextStartedActivity();
        assertEquals(YipiDetailsActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void aFreakPushOpensTheFreakYipis() {
        // A comment by a second user on this yipi is all that is set up before the freak push
        // arrives.
        JsonObject yipi = post(newUser("odd"), "a very commented yipi", LAT, LON);
        JsonObject critic = newUser("critic");
        api("Yipi/CreateYipiComment", "yipiId", yipi.get("YipiId").getAsString(), "positionId", yipi.get("PositionId").getAsString(),
                "message", "wow", "userId", id(critic), "token", token(critic));
        launch();
        // Type 5 with only a user name and data: the user name becomes the freak screen's title.
        push("5", "", "", "Freak night", "Look at these");
        await("the notification", () -> posted(5) != null);
        // getSavedIntent unwraps the pending intent the notification would fire, so the target
        // screen is known without tapping it.
        Intent open = shadowOf(posted(5).contentIntent).getSavedIntent();
        assertEquals(FreakYipisActivity.class.getName(), open.getComponent().getClassName());
        Activity freak = launch(open);
        assertEquals("Freak night", freak.getTitle().toString());
        ListView list = (ListView) freak.findViewById(R.id.inspiration_yipis);
        await("the freak yipis", () -> rows(list).toString().contains("a very commented yipi"));
        // Position 0 of the freak adapter is an ImageView header; waiting for its drawable covers
        // an image that is set after the list fills.
        await("the header", () -> ((ImageView) list.getAdapter().getView(0, null, list)).getDrawable() != null);
    }

    @Test
    public void privateMessagesAreReadAndSent() {
        JsonObject me = newUser("sol");
        // The earlier message is written through the server before logging in, so the conversation
        // screen has to fetch it.
        api("Yipi/CreatePrivateYipi", "message", "an earlier message", "userId", id(me), "token", token(me));
        logIn(me);
        launch();
        Activity privates = launch(new Intent(app(), PrivateYipisActivity.class));
        ListView list = (ListView) privates.findViewById(R.id.privates_list);
        await("the conversation", () -> rows(list).toString().contains("an earlier message"));
        EditText message = (EditText) privates.findViewById(R.id.message_private);
        // A single space is too short; the error may show either on the alert view or on the text
        // field itself, and either is accepted.
        message.setText(" ");
        privates.findViewById(R.id.send).performClick();
        pump(200);
        assertTrue(app().getString(R.string.yipi_min_length).equals(((AlertView) privates.findViewById(R.id.alert)).getError())
                || app().getString(R.string.yipi_min_length).equals(String.valueOf(message.getError())));
        message.setText("hello team");
        // expectCall returns the body of the call the click caused, so the text that was sent can
        // be compared.
        JsonObject sent = expectCall("Yipi/CreatePrivateYipi", () -> privates.findViewById(R.id.send).performClick());
        assertEquals("hello team", sent.get("message").getAsString());
        await("the new message", () -> rows(list).toString().contains("hello team"));
    }

    @Test
    public void whileNotifiedOtherScreensShowTheBell() {
        JsonObject author = newUser("tomas");
        // The blocked users screen is used as a screen other than the main one, where the bell
        // should appear.
        Activity profile = launch(new Intent(app(), BlockedUsersActivity.class));
        // What the start sends (such as the checker clearing old placeline alerts) is done first.
        pump(2000);
        push("6", "", id(author), "tomas", "");
        push("7", "", id(author), "tomas", "");
        await("the notifications", () -> posted(6) != null && posted(7) != null);
        // The service posts the bell to the screens from its worker thread.
        pump(300);
        // The options menu is prepared again by hand so the first item's visibility reflects the
        // pushes just received.
        Menu menu = shadowOf(profile).getOptionsMenu();
        profile.onPrepareOptionsMenu(menu);
        assertTrue(menu.getItem(0).isVisible());
        // Tapping the bell must start the main screen with the notification extra set and clear
        // both posted notifications.
        shadowOf(profile).clickMenuItem(R.id.action_notification);
        Intent home = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("notification", false));
        await("the cleared notifications", () -> posted(6) == null && posted(7) == null);

        // On the main screen itself, tapping the bell must also clear a newly posted notification.
        Activity main = launch(home);
        push("6", "", id(author), "tomas", "");
        await("the notification", () -> posted(6) != null);
        shadowOf(main).clickMenuItem(R.id.action_notification);
        await("the notification cleared from the placeline", () -> posted(6) == null);
    }

    @Test
    public void aPushIsStoredNotifiedAndListed() {
        JsonObject author = newUser("tina");
        JsonObject yipi = post(author, "commented on", LAT, LON);
        Activity main = launch();
        // Type 3 carries a yipi's short url, which the notification's intent passes on to the
        // details screen as the shortUrl extra.
        push("3", yipi.get("ShortUrl").getAsString(), id(author), "tina", "nice");
        await("the notification", () -> posted(3) != null);
        Intent target = shadowOf(posted(3).contentIntent).getSavedIntent();
        assertEquals(YipiDetailsActivity.class.getName(), target.getComponent().getClassName());
        assertEquals(yipi.get("ShortUrl").getAsString(), target.getStringExtra("shortUrl"));
        // The push is also stored as exactly one row in the provider's notifs table and counted as
        // 1 in the notifNumber preference.
        try (Cursor stored = app().getContentResolver().query(Uri.parse("content://com.mibelor.app.provider/notifs"), null, null, null, null)) {
            assertEquals(1, stored.getCount());
        }
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app()).getInt("notifNumber", 0));

        // J50: the inbox lists it and resets the count; a row opens its target.
        ListView drawer = (ListView) main.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // The first drawer child holds the notifications button; the inbox it starts is launched
        // by hand from the captured intent.
        drawer.getChildAt(0).findViewById(R.id.notif_button).performClick();
        Intent inbox = shadowOf(app()).getNextStartedActivity();
        assertEquals(NotificationsActivity.class.getName(), inbox.getComponent().getClassName());
        Activity notifications = launch(inbox);
        ListView list = (ListView) notifications.findViewById(R.id.notifications_list);
        await("the stored notification", () -> list.getAdapter().getCount() == 1);
        // The default of -1 makes the check fail if the key were missing, so a zero proves the
        // inbox reset the count.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app()).getInt("notifNumber", -1));
        list.getAdapter().getView(0, null, list).performClick();
        assertEquals(YipiDetailsActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theSuperYipisServiceCountsFlagsAndSchedulesItself() {
        superYipi("newest super", LAT, LON);
        launch();
        // The service is started again only after the launch has obtained an anonymous session,
        // which the wait detects by a non-empty user id.
        await("the anonymous session", () -> !session().getUserId().isEmpty());
        // A later start of the app starts the service again, now with a session.
        app().startService(new Intent(app(), SuperYipisService.class));
        // Done once the service has stored the near yipis count and set routes to true; contains
        // is used because any count, zero included, is enough.
        await("the counter and the routes flag", () -> PreferenceManager.getDefaultSharedPreferences(app()).contains("nearYipisCount")
                && PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("routes", false));
        assertTrue(started(SuperYipisService.class));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        // Picks out the service's own alarm by the receiver class its pending intent targets,
        // ignoring other alarms the app sets.
        Predicate<ShadowAlarmManager.ScheduledAlarm> nextRun = alarm -> shadowOf(alarm.operation)
                .getSavedIntent().getComponent().getClassName().endsWith("SuperYipisReceiver");
        await("the next run", () -> alarms.getScheduledAlarms().stream().anyMatch(nextRun));
        ShadowAlarmManager.ScheduledAlarm next = alarms.getScheduledAlarms().stream().filter(nextRun).findFirst().get();
        // The alarm fires; that run loads the newest yipis again and then schedules the one after.
        expectCall("Yipi/GetRecentInspirationYipis", () -> alarms.fireAlarm(next));
        await("the run after", () -> alarms.getScheduledAlarms().stream().anyMatch(nextRun));
    }
}
