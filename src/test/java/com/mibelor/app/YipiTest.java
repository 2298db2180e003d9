package com.mibelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.mibelor.app.common.Base62Encoder;
import com.mibelor.app.friends.HastagActivity;
import com.mibelor.app.placeline.PhotoFragment;
import com.mibelor.app.privatemail.PrivateYipisActivity;
import com.mibelor.app.views.AlertView;
import com.mibelor.app.yipis.YipiDetailsActivity;
import com.mibelor.app.yipis.YipiMapFragment;

import com.mibelor.app.placeline.PlacelineFragment;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

/** J26-J38: one yipi's details and everything done from there. */
public class YipiTest extends AppHarness {

    /**
     * Encodes a 400 by 300 RGB image, all black because a new BufferedImage is zero-filled, as
     * JPEG in MIME Base64, which breaks lines every 76 characters with CRLF.
     */
    private static String jpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return Base64.getMimeEncoder().encodeToString(out.toByteArray());
    }

    private static String token(JsonObject session) {
        return session.get("Token").getAsString();
    }

    /** A yipi at Sol with a photo. */
    private JsonObject yipi(JsonObject author, String message) throws Exception {
        // Posts at LAT and LON with share 0 and a photo, and returns the reply's Value object,
        // which holds the ids and texts read later.
        return api("Yipi/CreateYipi", "latitude", LAT, "longitude", LON, "message", message, "userId", id(author),
                "token", token(author), "share", 0, "photoBase64", jpeg()).getAsJsonObject("Value");
    }

    /**
     * The 200 ms pump lets a click's activity start be recorded; reading it from the application's
     * shadow catches starts from any context.
     */
    private Intent nextActivity() {
        pump(200);
        return shadowOf(app()).getNextStartedActivity();
    }

    /**
     * Set by details() and read afterwards by theOwnerDeletesTheYipi to refresh the placeline
     * behind the closed details screen.
     */
    private Activity main;

    private Activity details(JsonObject yipi) {
        main = launch();
        // The row is looked up by message text, so each case gives its yipi a distinct message.
        await("the yipi", () -> rows((ExpandableListView) main.findViewById(R.id.standard_yipis)).toString()
                .contains(yipi.get("Message").getAsString()));
        tapRow((ExpandableListView) main.findViewById(R.id.standard_yipis), yipi.get("Message").getAsString());
        Intent open = shadowOf(main).getNextStartedActivity();
        // The tap must produce an explicit intent for YipiDetailsActivity, which is then launched
        // by hand.
        assertEquals(YipiDetailsActivity.class.getName(), open.getComponent().getClassName());
        Activity details = launch(open);
        await("the details", () -> texts(details.getWindow().getDecorView()).contains(yipi.get("Message").getAsString()));
        return details;
    }

    private ListView comments(Activity details) {
        return (ListView) details.findViewById(R.id.comment_list);
    }

    @Test
    public void aPlacelineRowOpensTheDetails() throws Exception {
        JsonObject author = newUser("kai");
        JsonObject yipi = yipi(author, "details of a yipi");
        String[] fans = new String[3];
        // Three other users favourite the yipi, so the favouriters line must name at least two of
        // them joined by the R.string.and text.
        for (int i = 0; i < 3; i++) {
            JsonObject fan = newUser("fan");
            fans[i] = fan.get("UserName").getAsString();
            api("User/CheckFavouriteYipi", "userId", id(fan), "token", token(fan), "positionId",
                    yipi.get("PositionId").getAsString(), "yipiId", yipi.get("YipiId").getAsString());
        }
        JsonObject commenter = newUser("lola");
        // One comment from another user must appear in the comment list.
        api("Yipi/CreateYipiComment", "yipiId", yipi.get("YipiId").getAsString(), "positionId", yipi.get("PositionId").getAsString(),
                "message", "what a place", "userId", id(commenter), "token", token(commenter));
        Activity details = details(yipi);
        await("the comments and favouriters", () -> rows(comments(details)).toString().contains("what a place")
                && ((TextView) details.findViewById(R.id.favouriters)).getText().toString().contains(fans[0]));
        assertEquals(author.get("UserName").getAsString(), ((TextView) details.findViewById(R.id.user_name_detail)).getText().toString());
        await("the place name", () -> ((TextView) details.findViewById(R.id.location_details)).getText().toString()
                .equals("Puerta del Sol, 1, Madrid"));
        String favouriters = ((TextView) details.findViewById(R.id.favouriters)).getText().toString();
        assertTrue(favouriters, favouriters.contains(fans[1]) && favouriters.contains(app().getString(R.string.and)));
        await("the photo", () -> ((android.widget.ImageView) details.findViewById(R.id.yipi_photo)).getDrawable() != null);

        // J37: the photo opens full screen.
        details.findViewById(R.id.yipi_photo).performClick();
        // PhotoFragment.TAG marks the full-screen photo viewer added to the details screen.
        await("the photo viewer", () -> details.getFragmentManager().findFragmentByTag(PhotoFragment.TAG) != null);

        // An unknown yipi closes with a message.
        Activity unknown = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://sampleapp.example/"
                + Base62Encoder.toBase62(Long.parseLong(yipi.get("PositionId").getAsString())) + "/"
                + Base62Encoder.compressedYipiId("999999"))).setClass(app(), YipiDetailsActivity.class));
        await("the closing", unknown::isFinishing);
        assertEquals(app().getString(R.string.yipi_dont_exists_exception), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linksFromOutsideOpenTheYipi() throws Exception {
        JsonObject yipi = yipi(newUser("mar"), "linked yipi");
        launch();
        Intent shortLink = new Intent(Intent.ACTION_VIEW, Uri.parse("http://short.example/" + yipi.get("ShortUrl").getAsString()))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // resolveActivity checks that the manifest routes a browsable short.example link to the
        // details screen; the launch below still sets the class explicitly.
        assertEquals(YipiDetailsActivity.class.getName(),
                app().getPackageManager().resolveActivity(shortLink, 0).activityInfo.name);
        Activity viaShort = launch(shortLink.setClass(app(), YipiDetailsActivity.class));
        await("the short-linked yipi", () -> texts(viaShort.getWindow().getDecorView()).contains("linked yipi"));

        // The same yipi opens from a two-segment link built from its base-62 position id and
        // compressed yipi id.
        Activity viaBase62 = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://sampleapp.example/"
                + Base62Encoder.toBase62(Long.parseLong(yipi.get("PositionId").getAsString())) + "/"
                + Base62Encoder.compressedYipiId(yipi.get("YipiId").getAsString()))).setClass(app(), YipiDetailsActivity.class));
        await("the base-62 linked yipi", () -> texts(viaBase62.getWindow().getDecorView()).contains("linked yipi"));

        // A one-segment link that is no short link closes the screen.
        Activity oneSegment = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://short.example/abc"))
                .setClass(app(), YipiDetailsActivity.class));
        // No await: the closing must already have happened during the launch.
        assertTrue(oneSegment.isFinishing());
    }

    @Test
    public void aLoggedUserCommentsAndDeletesTheirComment() throws Exception {
        JsonObject yipi = yipi(newUser("nico"), "comment on me");
        JsonObject me = newUser("olga");
        logIn(me);
        Activity details = details(yipi);
        EditText edit = (EditText) details.findViewById(R.id.comment_edit);
        // Whitespace alone counts as empty: the send is refused with empty_yipi_text in the alert
        // view.
        edit.setText("  ");
        details.findViewById(R.id.send_comment).performClick();
        pump(200);
        assertEquals(app().getString(R.string.empty_yipi_text), ((AlertView) details.findViewById(R.id.alert)).getError());

        edit.setText("my comment");
        details.findViewById(R.id.send_comment).performClick();
        ListView list = comments(details);
        // The new comment is awaited in the row just before the adapter's last one.
        await("the comment", () -> rows(list).get(list.getAdapter().getCount() - 2).contains("my comment"));

        int position = rows(list).indexOf(rows(list).stream().filter(row -> row.contains("my comment")).findFirst().get());
        // The long-click listener is called directly with a fresh row view from the adapter, then
        // the confirmation dialog's positive button is pressed.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the deletion", () -> !rows(list).toString().contains("my comment"));
        List<JsonObject> deletions = server().requests("Yipi/DeleteYipiComment");
        // The last recorded DeleteYipiComment request must carry the logged user's id.
        assertEquals(id(me), deletions.get(deletions.size() - 1).get("userId").getAsString());
    }

    @Test
    public void theMenuFavouritesNotifiesSharesCopiesAndReports() throws Exception {
        JsonObject yipi = yipi(newUser("pau"), "menu yipi");
        JsonObject me = newUser("quim");
        logIn(me);
        Activity details = details(yipi);
        // The pause lets the details and menu finish loading before the menu items are clicked.
        pump(500);

        // Each menu item toggles: the first click must send the activating request, and after a
        // 300 ms pump that lets it settle, the second click must send the reverse one.
        expectCall("User/CheckFavouriteYipi", () -> shadowOf(details).clickMenuItem(R.id.action_fav));
        pump(300);
        expectCall("User/UncheckFavouriteYipi", () -> shadowOf(details).clickMenuItem(R.id.action_fav));
        expectCall("Yipi/ActivateYipiCommentNotifications", () -> shadowOf(details).clickMenuItem(R.id.action_yipi_notif));
        pump(300);
        expectCall("Yipi/DeactivateYipiCommentNotifications", () -> shadowOf(details).clickMenuItem(R.id.action_yipi_notif));

        shadowOf(details).clickMenuItem(R.id.action_share);
        Intent chooser = nextActivity();
        // Sharing starts a chooser; the share intent inside it must carry the yipi's short link.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://short.example/" + yipi.get("ShortUrl").getAsString()));

        shadowOf(details).clickMenuItem(R.id.action_copy);
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the bare message, without the link, on the clipboard.
        assertEquals("menu yipi", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        shadowOf(details).clickMenuItem(R.id.action_report_yipi);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A logged user's confirmed report opens PrivateYipisActivity, with a feedback text ending
        // in the short link.
        Intent report = nextActivity();
        assertEquals(PrivateYipisActivity.class.getName(), report.getComponent().getClassName());
        assertTrue(report.getStringExtra("feedback").endsWith("http://short.example/" + yipi.get("ShortUrl").getAsString()));
    }

    @Test
    public void notLoggedReportsGoByMail() throws Exception {
        JsonObject yipi = yipi(newUser("rosa"), "report by mail");
        Activity details = details(yipi);
        shadowOf(details).clickMenuItem(R.id.action_report_yipi);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Without a login, the confirmed report starts a chooser around a mailto SENDTO intent.
        Intent mail = nextActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
    }

    @Test
    public void theOwnerDeletesTheYipi() throws Exception {
        JsonObject me = newUser("sara");
        JsonObject yipi = yipi(me, "delete me");
        logIn(me);
        Activity details = details(yipi);
        shadowOf(details).clickMenuItem(R.id.action_delete_yipi);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the closing", details::isFinishing);
        List<JsonObject> deletions = server().requests("Yipi/DeleteYipi");
        // The last DeleteYipi request must name this yipi.
        assertEquals(yipi.get("YipiId").getAsString(), deletions.get(deletions.size() - 1).get("yipiId").getAsString());
        ((PlacelineFragment) main.getFragmentManager().findFragmentById(R.id.container)).onRefresh();
        // A refresh of the placeline behind the details, with a one-second pump, must drop the
        // deleted row.
        pump(1000);
        assertFalse(rows((ExpandableListView) main.findViewById(R.id.standard_yipis)).toString().contains("delete me"));
    }

    @Test
    public void theMapShowsTheYipiAndTheUser() throws Exception {
        JsonObject author = newUser("uma");
        JsonObject there = post(author, "on the map", 40.415347, -3.707371);
        launch();
        // The details screen also opens from a shortUrl extra alone.
        Intent open = new Intent(app(), YipiDetailsActivity.class).putExtra("shortUrl", there.get("ShortUrl").getAsString());
        Activity details = launch(open);
        await("the details", () -> texts(details.getWindow().getDecorView()).contains("on the map"));
        details.findViewById(R.id.map_string).performClick();
        pump(300);
        // Tapping the map text adds a YipiMapFragment under the tag SupportMapFragmentExtended;
        // two markers stand for the yipi and the user.
        YipiMapFragment map = (YipiMapFragment) details.getFragmentManager().findFragmentByTag("SupportMapFragmentExtended");
        assertNotNull(map);
        await("both markers", () -> map.getMap().getMarkers().size() == 2);
    }

    @Test
    public void aHashtagListsItsYipisPageByPage() throws Exception {
        JsonObject author = newUser("vera");
        // Ten tagged posts make one full page of 8 and a second page of 2.
        for (int i = 1; i <= 10; i++) {
            post(author, "tagged " + i + " #sunset", LAT, LON);
        }
        launch();
        Uri tag = Uri.parse("content://com.mibelor.app.provider/hastag#sunset");
        // The content provider supplies the MIME type, and the type and URI must resolve to
        // HastagActivity.
        String type = app().getContentResolver().getType(tag);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(tag, type);
        assertEquals(HastagActivity.class.getName(), app().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        Activity hashtag = launch(view.setClass(app(), HastagActivity.class));
        ListView list = (ListView) hashtag.findViewById(R.id.hastag_list);
        await("the first page", () -> list.getAdapter().getCount() == 8);
        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        // First visible 4 plus 4 visible rows reaches the total of 8, which counts as the end of
        // the list and loads the next page, bringing the count to 10 with the oldest post
        // included.
        scroll.onScroll(list, 4, 4, 8);
        await("the next page", () -> list.getAdapter().getCount() == 10);
        assertTrue(rows(list).toString().contains("tagged 1 #sunset"));
    }
}
