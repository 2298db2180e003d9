/*
 * Checks the people screens: a user's own profile with header, yipis, favourites and photo;
 * another user's profile with follow, unfollow and a rotation; the followers and following tabs;
 * blocking and unblocking; and the near yipers grid with its paging. Each test creates users and
 * data through the server first, logs in when it needs a signed user, launches the main activity
 * into the main field and opens screens from the drawer through select or by launching their
 * intents. Results are read from views, started intents, provider rows and the bodies of server
 * calls.
 */
package com.mibelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.mibelor.app.placeline.PhotoFragment;
import com.mibelor.app.profile.ProfileFragment;
import com.mibelor.app.profile.activity.BlockedUsersActivity;
import com.mibelor.app.profile.activity.UserProfileActivity;
import com.mibelor.app.yipis.YipiDetailsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

/** J39-J42, J44-J46: profiles, following, friends, blocking and near yipers. */
public class PeopleTest extends AppHarness {

    /**
     * Set by each test before select is used, since select reads the drawer from this activity.
     */
    private Activity main;

    /**
     * Clicks the drawer entry at this position, given by the constants on MainActivity, then pumps
     * so the new fragment is in place before lookups.
     */
    private void select(int position) {
        ((ListView) main.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView())
                .performItemClick(null, position, position);
        pump(300);
    }

    private static String token(JsonObject session) {
        return session.get("Token").getAsString();
    }

    /**
     * Opens the profile for the user's id and returns only once the user's name is shown somewhere
     * in the window, so callers can rely on the header being loaded.
     */
    private Activity profileOf(JsonObject user) {
        Activity profile = launch(new Intent(app(), UserProfileActivity.class).putExtra("userId", id(user)));
        await("the profile header", () -> texts(profile.getWindow().getDecorView()).contains(user.get("UserName").getAsString()));
        return profile;
    }

    @Test
    public void myProfileShowsHeaderYipisFavouritesAndThePhoto() throws Exception {
        JsonObject me = newUser("jana");
        // A real 700 by 700 JPEG is encoded so the photo sent with the update is valid image data.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(700, 700, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        api("User/Update", "userId", id(me), "token", token(me), "newName", "", "newPassword", "", "email",
                me.get("UserName").getAsString() + "@example.org", "url", "http://jana.example.org", "description", "walker",
                "photoBase64", Base64.getMimeEncoder().encodeToString(jpeg.toByteArray()));
        post(me, "my first yipi", LAT, LON);
        JsonObject other = post(newUser("kira"), "a yipi I like", LAT, LON);
        // This user favourites another user's yipi, so it belongs in the favourites list and not
        // among the written yipis.
        api("User/CheckFavouriteYipi", "userId", id(me), "token", token(me), "positionId", other.get("PositionId").getAsString(),
                "yipiId", other.get("YipiId").getAsString());
        logIn(me);
        main = launch();
        select(MainActivity.PROFILE);
        ListView list = (ListView) main.findViewById(R.id.profile_list);
        // Waits until both the first yipi row and the description set by the update are on screen.
        await("the header and yipis", () -> rows(list).toString().contains("my first yipi")
                && "walker".equals(((TextView) main.findViewById(R.id.biography)).getText().toString()));
        // The written count is 1 because this user posted exactly one yipi.
        assertEquals("1", ((TextView) main.findViewById(R.id.written_yipis)).getText().toString());
        assertEquals("http://jana.example.org", ((TextView) main.findViewById(R.id.link)).getText().toString());

        // The favourites button fills the same list, so the same rows check sees the change.
        main.findViewById(R.id.last_favorites).performClick();
        await("the favourites", () -> rows(list).toString().contains("a yipi I like"));

        main.findViewById(R.id.user_photo).performClick();
        // The big photo opens as a fragment found by its tag, not as a new activity.
        await("the big photo", () -> main.getFragmentManager().findFragmentByTag(PhotoFragment.TAG) != null);
    }

    @Test
    public void anotherUsersProfileIsFollowedAndUnfollowed() {
        JsonObject other = newUser("lena");
        post(other, "lena was here", LAT, LON);
        JsonObject me = newUser("marc");
        logIn(me);
        main = launch();
        Activity profile = profileOf(other);
        await("her yipis", () -> rows((ListView) profile.findViewById(R.id.profile_list)).toString().contains("lena was here"));
        // A signed user looking at someone else's profile gets both the follow and the block
        // buttons.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.add_friend).getVisibility());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.block_user).getVisibility());
        // The same button toggles: the first click follows and the second unfollows. Follow sends
        // friendId as an array and unfollow as a single value, so each is read its own way.
        JsonObject follow = expectCall("User/Follow", () -> profile.findViewById(R.id.add_friend).performClick());
        assertEquals(id(other), follow.getAsJsonArray("friendId").get(0).getAsString());
        // Pumping lets the follow reply reach the button before it is clicked again.
        pump(300);
        JsonObject unfollow = expectCall("User/Unfollow", () -> profile.findViewById(R.id.add_friend).performClick());
        assertEquals(id(other), unfollow.get("friendId").getAsString());

        // Turned, the screen still holds one profile.
        Activity turned = rotate(profile);
        // Counting ProfileFragment instances after the rotation catches a second fragment being
        // added when the activity is recreated.
        assertEquals(1, turned.getFragmentManager().getFragments().stream().filter(f -> f instanceof ProfileFragment).count());
    }

    @Test
    public void theFriendsTabsListFollowersAndFollowings() {
        JsonObject me = newUser("nora");
        JsonObject fan = newUser("otto");
        // The fan follows this user, so this user has one follower and follows nobody.
        api("User/Follow", "userId", id(fan), "token", token(fan), "friendId", new String[]{id(me)});
        logIn(me);
        main = launch();
        select(MainActivity.FRIENDS);
        ViewPager pager = (ViewPager) main.findViewById(R.id.tabs_pager);
        await("the followers", () -> texts(pager).contains(fan.get("UserName").getAsString()));
        // Tab 1 is the following list; it stays empty, so its empty view must carry the no friends
        // text.
        pager.setCurrentItem(1);
        pump(300);
        ListView following = (ListView) pager.getChildAt(1).findViewById(R.id.friends);
        await("the empty following", () -> following.getAdapter().getCount() == 0
                && app().getString(R.string.no_friends).equals(((TextView) following.getEmptyView()).getText().toString()));
        assertTrue(texts(main.findViewById(R.id.sliding_tabs)).contains(app().getString(R.string.followers)));

        ListView followers = (ListView) pager.getChildAt(0).findViewById(R.id.friends);
        // Clicking the first follower row opens that user's profile with the follower's id as the
        // userId extra.
        followers.getAdapter().getView(0, null, followers).performClick();
        Intent open = shadowOf(app()).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(id(fan), open.getStringExtra("userId"));
    }

    @Test
    public void blockingAndUnblocking() {
        JsonObject pest = newUser("pia");
        post(pest, "annoying yipi", LAT, LON);
        main = launch();
        // Not logged in yet, so confirming the block from the menu must end in the must be logged
        // toast.
        Activity asAnonymous = profileOf(pest);
        shadowOf(asAnonymous).clickMenuItem(R.id.action_block_user);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump(100);
        assertEquals(app().getString(R.string.must_be_logged), ShadowToast.getTextOfLatestToast());
        // The anonymous profile is closed before logging in, so later lookups find the new screen.
        leave(asAnonymous);

        JsonObject me = newUser("quin");
        logIn(me);
        // One of my favourites was written by her.
        Uri favourites = Uri.parse("content://com.mibelor.app.provider/yipis/fav/");
        // A favourite owned by the user about to be blocked is inserted straight into the
        // provider, so the test can check that blocking deletes it.
        ContentValues favourite = new ContentValues();
        favourite.put("UserId", id(me));
        favourite.put("OwnerUserId", id(pest));
        favourite.put("PartitionKey", "11370621570406");
        favourite.put("RowKey", "1");
        favourite.put("Message", "annoying yipi");
        app().getContentResolver().insert(favourites, favourite);
        Activity profile = profileOf(pest);
        profile.findViewById(R.id.block_user).performClick();
        // expectCall captures the block request sent when the confirm button is pressed.
        JsonObject block = expectCall("User/Block", () -> ShadowAlertDialog.getLatestAlertDialog()
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        assertEquals(id(pest), block.get("userToBlockId").getAsString());
        // A successful block finishes the profile screen.
        await("the closing", profile::isFinishing);
        // No favourite owned by the blocked user may remain afterwards.
        try (Cursor left = app().getContentResolver().query(favourites, null, "OwnerUserId = ?", new String[]{id(pest)}, null)) {
            assertEquals(0, left.getCount());
        }

        Activity blocked = launch(new Intent(app(), BlockedUsersActivity.class));
        ListView list = (ListView) blocked.findViewById(R.id.blocked_users);
        // The adapter is null until the blocked users have loaded, so it is checked before
        // counting rows.
        await("the blocked user", () -> list.getAdapter() != null && rows(list).toString().contains(pest.get("UserName").getAsString()));
        View row = list.getAdapter().getView(0, null, list);
        // Unblock is a button inside the row view built from the adapter.
        expectCall("User/Unblock", () -> row.findViewById(R.id.unblock).performClick());
        await("the empty list", () -> list.getAdapter().getCount() == 0);
        assertTrue(texts(blocked.getWindow().getDecorView()).contains(app().getString(R.string.there_arent_blocked_users)));
    }

    @Test
    public void nearYipersListsWritersAroundAndOpensTheirYipi() {
        JsonObject writer = newUser("rita");
        // Twelve yipis from one writer, 0.001 degrees north of the device, so the writer counts as
        // near.
        for (int i = 1; i <= 12; i++) {
            post(writer, "near " + i, LAT + 0.001, LON);
        }
        main = launch();
        select(MainActivity.NEAR_YIPERS);
        GridView grid = (GridView) main.findViewById(R.id.near_yipers);
        // All ten tiles of the first page fit on the screen, so the grid asks for the next page.
        await("both pages", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 12);
        // Some GetMoreYipers body must carry startRowIndex 10, the request for the rows after the
        // first ten.
        assertTrue(server().requests("User/GetMoreYipers").stream()
                .anyMatch(body -> body.get("startRowIndex").getAsInt() == 10));

        // Tapping the first tile fetches that yipi by id before the details screen is started.
        JsonObject get = expectCall("Yipi/GetYipi", () -> grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0));
        assertNotNull(get.get("yipiId"));
        // The details screen starts after the reply, so the next started activity is polled
        // instead of read once.
        await("the details", () -> {
            Intent next = shadowOf(app()).getNextStartedActivity();
            return next != null && YipiDetailsActivity.class.getName().equals(next.getComponent().getClassName());
        });
    }
}
