/*
 * Covers writing and sending a yipi: the round trip to the server, the local profile table and the
 * placeline, the recommend dialog after a publish, length checks and the login rule, the share
 * boxes, shares from other apps, picking a gallery photo, rotation, and saving and reopening
 * drafts. The compose screen is reached from the main screen's add menu through openPublish or
 * launched with an intent, filled through the message field and sent with the send menu item. What
 * was sent is read back from the server's captured Yipi/CreateYipi bodies, and stored state from
 * the app's content provider and default preferences.
 */
package com.mibelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.mibelor.app.publish.PublishActivity;
import com.mibelor.app.publish.PublishService;
import com.mibelor.app.views.AlertView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/** J21-J25: publishing, the recommend dialog, sharing to linked networks, shares from other apps, drafts. */
public class PublishTest extends AppHarness {

    /**
     * Clicks the add item, checks the started intent targets the compose screen and launches it,
     * since a started intent is only recorded by the test runtime.
     */
    private PublishActivity openPublish(Activity main) {
        shadowOf(main).clickMenuItem(R.id.action_add);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PublishActivity.class.getName(), next.getComponent().getClassName());
        return launch(next);
    }

    /**
     * Fills the message, presses send and pumps so validation or the start of sending has run
     * before the caller checks.
     */
    private void send(PublishActivity publish, String text) {
        ((EditText) publish.findViewById(R.id.message_written)).setText(text);
        shadowOf(publish).clickMenuItem(R.id.action_send);
        pump(200);
    }

    /**
     * Error text of the compose screen's alert view, where validation messages appear.
     */
    private String alert(Activity activity) {
        return ((AlertView) activity.findViewById(R.id.alert)).getError();
    }

    /**
     * The title of a posted notification is kept in its extras under EXTRA_TITLE.
     */
    private static String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void aPublishedYipiReachesTheProfileAndThePlaceline() {
        JsonObject me = newUser("eva");
        logIn(me);
        PublishActivity publish = launch(new Intent(app(), PublishActivity.class));
        ((EditText) publish.findViewById(R.id.message_written)).setText("Hello from the app");
        // The "posted" notification replaces this one and is itself cleared as soon as the
        // placeline that the service reloads has read the new yipi, so the server answers only
        // once the "sending" one has been seen, as on a slow network.
        synchronized (server()) {
            // The send click finishes the compose screen at once, while the sending goes on in
            // PublishService.
            shadowOf(publish).clickMenuItem(R.id.action_send);
            assertTrue(publish.isFinishing());
            await("the sending notification", () -> app().getString(R.string.sending_yipi)
                    .equals(title(notification(PublishService.class, 25623))));
        }
        // After the lock is released the request arrives; the pump gives the service time to store
        // the yipi locally.
        await("the yipi", () -> server().requests("Yipi/CreateYipi").size() > 0);
        pump(500);
        // The newest CreateYipi body is the one this send made.
        JsonObject sent = server().requests("Yipi/CreateYipi").get(server().requests("Yipi/CreateYipi").size() - 1);
        assertEquals(id(me), sent.get("userId").getAsString());
        // The yipi carries the device's latitude, to within 1e-6.
        assertEquals(LAT, sent.get("latitude").getAsDouble(), 1e-6);
        // The service also writes the sent yipi into the provider's profile table, exactly once.
        try (Cursor profile = app().getContentResolver().query(Uri.parse("content://com.mibelor.app.provider/yipis/profile"),
                null, "Message = ?", new String[]{"Hello from the app"}, null)) {
            assertEquals(1, profile.getCount());
        }
        Activity main = launch();
        await("the yipi in the placeline", () -> rows((ExpandableListView) main.findViewById(R.id.standard_yipis)).toString().contains("Hello from the app"));
    }

    @Test
    public void afterPublishingThePlacelineOffersToRecommendTheApp() {
        logIn(newUser("eloy"));
        Activity main = launch();
        send(openPublish(main), "recommend me");
        // Waits until the newest alert dialog carries the recommend title.
        await("the recommend dialog", () -> app().getString(R.string.recommend_title)
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump(100);
        // Accepting starts a chooser; the share intent is taken from its EXTRA_INTENT, or the
        // chooser itself is read when that extra is absent.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app().getString(R.string.recommend_text), (share == null ? chooser : share).getStringExtra(Intent.EXTRA_TEXT));
        // Accepting stores recommend as false; the default of true makes the check fail if the key
        // were never written.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("recommend", true));
    }

    @Test
    public void theMessageIsCheckedAndOnlyALoggedUserPublishes() {
        Activity anonymous = launch();
        openPublish(anonymous);
        // Opening compose while anonymous brings up an alert with the log_for_yipi message.
        assertEquals(app().getString(R.string.log_for_yipi), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        logIn(newUser("fer"));
        PublishActivity publish = openPublish(launch());
        // The request count is kept so the two rejected sends can be shown to have made no call.
        int sent = server().requests("Yipi/CreateYipi").size();
        // A message of only spaces counts as too short.
        send(publish, "   ");
        assertEquals(app().getString(R.string.yipi_min_length), alert(publish));
        // A 257-character message of a's, built by replacing the NUL chars of a new array, is
        // rejected as too long.
        send(publish, new String(new char[257]).replace('\0', 'a'));
        assertEquals(app().getString(R.string.yipi_max_length), alert(publish));
        // A rejected message keeps the compose screen open.
        assertFalse(publish.isFinishing());
        pump(300);
        assertEquals(sent, server().requests("Yipi/CreateYipi").size());
    }

    /** Ticks these boxes as a finger would, each on screen with a size, and publishes; returns the share value sent. */
    private int shareTicking(Activity main, String text, int... boxes) {
        // The count before opening lets the wait see the GetLogins call made by this compose
        // screen.
        int logins = server().requests("LoginService/GetLogins").size();
        PublishActivity publish = openPublish(main);
        await("the linked accounts", () -> server().requests("LoginService/GetLogins").size() > logins);
        pump(300);
        for (int id : boxes) {
            CheckBox box = (CheckBox) publish.findViewById(id);
            // Each box is unticked first so that performClick always leaves it ticked, whatever
            // state the linked account gave it.
            box.setChecked(false);
            // A true result shows the box is laid out and visible, as a finger would need.
            assertTrue(box.getGlobalVisibleRect(new Rect()));
            box.performClick();
        }
        send(publish, text);
        // Waits for the request with this exact message, since one test publishes more than once.
        await("the yipi", () -> server().requests("Yipi/CreateYipi").stream()
                .anyMatch(body -> body.get("message").getAsString().equals(text)));
        JsonObject sent = server().requests("Yipi/CreateYipi").get(server().requests("Yipi/CreateYipi").size() - 1);
        // share is the bit mask of the ticked networks as sent to the server.
        return sent.get("share").getAsInt();
    }

    @Test
    public void theShareBoxesSendTheLinkedAccountsBits() {
        JsonObject me = newUser("gala");
        api("LoginService/AddLogin", "socialType", 2, "userId", id(me), "userSocialId", "5551", "token",
                me.get("Token").getAsString(), "externalToken", "tw-token", "data", "tw-secret", "userName", "gala_tw");
        api("LoginService/AddLogin", "socialType", 1, "userId", id(me), "userSocialId", "7771", "token",
                me.get("Token").getAsString(), "externalToken", "fb-token", "data", "", "userName", "Gala Fb");
        logIn(me);
        Activity main = launch();
        // Twitter is the first login (bit 0), Facebook the second (bit 1).
        assertEquals(2, shareTicking(main, "shared to facebook", R.id.facebook_share));
        // Both boxes set bits 0 and 1, so share is 1 + 2 = 3.
        assertEquals(3, shareTicking(main, "shared to both", R.id.facebook_share, R.id.twitter_share));
    }

    @Test
    public void sharesFromOtherAppsFillTheMessageOrThePhoto() throws Exception {
        logIn(newUser("hugo"));
        launch();
        Intent text = new Intent(app(), PublishActivity.class).setAction(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "look at this");
        // A plain text share fills the message field with the shared text.
        Activity publish = launch(text);
        assertEquals("look at this", ((EditText) publish.findViewById(R.id.message_written)).getText().toString());

        File file = new File(app().getCacheDir(), "shared.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 40 by 30 JPEG written to the cache dir is shared by its file uri.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        Intent image = new Intent(app(), PublishActivity.class).setAction(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        Activity withPhoto = launch(image);
        await("the photo preview", () -> ((ImageView) withPhoto.findViewById(R.id.photo_preview)).getDrawable() != null);
        // With a photo attached, the photo options row becomes visible.
        assertEquals(View.VISIBLE, withPhoto.findViewById(R.id.photo_options).getVisibility());
    }

    @Test
    public void aCancelledGalleryAttachesNothingAndATurnKeepsTextAndPhoto() throws Exception {
        logIn(newUser("jon"));
        Activity main = launch();
        PublishActivity publish = openPublish(main);
        publish.findViewById(R.id.add_photo).performClick();
        // The negative button of the photo dialog leads to the gallery, as the ACTION_PICK intent
        // that follows shows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        pump(100);
        assertEquals(Intent.ACTION_PICK, shadowOf(publish).getNextStartedActivity().getAction());
        // The result is handed by hand to the fragment tagged ProfileFragment, with the same
        // request code the success case below uses.
        publish.getFragmentManager().findFragmentByTag("ProfileFragment").onActivityResult(1020, Activity.RESULT_CANCELED, null);
        // Nothing was attached or written, so there is no draft to offer.
        publish.onBackPressed();
        // With nothing to keep, back closes the screen at once without a draft dialog.
        assertTrue(publish.isFinishing());

        PublishActivity again = openPublish(main);
        ((EditText) again.findViewById(R.id.message_written)).setText("turning");
        File file = new File(app().getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        again.findViewById(R.id.add_photo).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        pump(100);
        again.getFragmentManager().findFragmentByTag("ProfileFragment")
                .onActivityResult(1020, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        pump(300);
        // After the rotation the text must survive; the photo is checked through the request body
        // below.
        PublishActivity turned = rotate(again);
        assertEquals("turning", ((EditText) turned.findViewById(R.id.message_written)).getText().toString());
        shadowOf(turned).clickMenuItem(R.id.action_send);
        await("the yipi", () -> server().requests("Yipi/CreateYipi").stream()
                .anyMatch(body -> body.get("message").getAsString().equals("turning")));
        // A non-empty photoBase64 shows the photo survived the rotation and was sent with the
        // yipi.
        assertFalse(server().requests("Yipi/CreateYipi").stream().filter(body -> body.get("message").getAsString().equals("turning"))
                .findFirst().get().get("photoBase64").getAsString().isEmpty());
    }

    @Test
    public void backOffersToSaveADraftThatCanBeReopened() {
        logIn(newUser("ines"));
        Activity main = launch();
        PublishActivity publish = openPublish(main);
        ((EditText) publish.findViewById(R.id.message_written)).setText("half written");
        // Back with text written offers to save a draft instead of closing.
        publish.onBackPressed();
        pump(200);
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.save_draft_exit), shadowOf(save).getMessage().toString());
        // The positive button saves the draft and closes the screen.
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump(200);
        assertTrue(publish.isFinishing());

        // The draft was written at another place than the one the device is at.
        ContentValues elsewhere = new ContentValues();
        elsewhere.put("Latitude", 41.0);
        elsewhere.put("Longitude", 2.0);
        // Every draft row is moved to another place, so compose opened at the device's place must
        // still offer the saved drafts.
        app().getContentResolver().update(Uri.parse("content://com.mibelor.app.provider/drafts"), elsewhere, null, null);
        PublishActivity again = openPublish(main);
        // Waits for the saved drafts link to become visible.
        await("the saved drafts link", () -> again.findViewById(R.id.saved_drafts).getVisibility() == View.VISIBLE);
        again.findViewById(R.id.saved_drafts).performClick();
        pump(300);
        ListView drafts = (ListView) again.findViewById(R.id.draft_list);
        await("the draft", () -> rows(drafts).toString().contains("half written"));
        // Opening the draft fills the message and removes the draft from the provider.
        tapRow(drafts, "half written");
        pump(300);
        assertEquals("half written", ((EditText) again.findViewById(R.id.message_written)).getText().toString());
        try (Cursor left = app().getContentResolver().query(Uri.parse("content://com.mibelor.app.provider/drafts"), null, null, null, null)) {
            assertEquals(0, left.getCount());
        }
        again.onBackPressed();
        pump(200);
        // This time the save dialog is a DialogFragment in the child manager of the fragment
        // tagged ProfileFragment, found by its own tag.
        DialogFragment saveAgain = (DialogFragment) again.getFragmentManager().findFragmentByTag("ProfileFragment")
                .getChildFragmentManager().findFragmentByTag("DraftDialogFragment");
        assertNotNull(saveAgain);
        // Saved again, the draft keeps the place where it was written.
        ((AlertDialog) saveAgain.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump(200);
        // The draft saved again keeps latitude 41.0 from before, not the device's latitude.
        try (Cursor saved = app().getContentResolver().query(Uri.parse("content://com.mibelor.app.provider/drafts"), null, null, null, null)) {
            assertTrue(saved.moveToFirst());
            assertEquals(41.0, saved.getDouble(saved.getColumnIndexOrThrow("Latitude")), 1e-6);
        }

        // A compose screen opened later from a share is filled again.
        Activity shared = launch(new Intent(app(), PublishActivity.class).setAction(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "look at this"));
        // The share text fills the message even after a draft was opened and saved again.
        assertEquals("look at this", ((EditText) shared.findViewById(R.id.message_written)).getText().toString());
    }
}
