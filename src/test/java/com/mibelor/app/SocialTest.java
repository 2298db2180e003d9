package com.mibelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.facebook.Session;
import com.google.gson.JsonObject;
import com.mibelor.app.datatypes.SavedUserData_;
import com.mibelor.app.friends.FollowFriendsActivity;
import com.mibelor.app.friends.FriendsTabFragment;
import com.mibelor.app.profile.controllers.ProfileController;
import com.mibelor.app.settings.SettingsActivity;
import com.mibelor.app.social.TwitterRegisterActivity;
import com.mibelor.app.views.AlertView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;

/** J7, J8, J13, J43: Facebook and Twitter sign-in, linked accounts and social friends. */
public class SocialTest extends AppHarness {

    /**
     * Runs after every test so a fake Facebook account set in one test does not reach the next.
     */
    @After
    public void noFacebookAccount() {
        // Passing null for every field clears the account, so later Facebook logins see no
        // account.
        Session.setAccount(null, null, null, null);
    }

    private Activity loginScreen() {
        // The profile entry of the drawer shows the login screen when no one is signed in.
        Activity main = launch();
        ((ListView) main.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView())
                .performItemClick(null, MainActivity.PROFILE, MainActivity.PROFILE);
        pump(300);
        return main;
    }

    /** The person signing in authorizes the app on the Twitter stand-in, as their browser would. */
    private void authorizeTwitter(Activity twitter, String userId, String screenName) throws Exception {
        WebView web = (WebView) twitter.findViewById(R.id.twitter_web);
        // The activity loads the authorization URL asynchronously, so the test waits for it.
        await("the authorization page", () -> shadowOf(web).getLastLoadedUrl() != null);
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()
                + "&user_id=" + userId + "&screen_name=" + screenName).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        String callback = page.getHeaderField("Location");
        // The client must return true, meaning it handles the callback itself instead of letting
        // the WebView load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback));
    }

    @Test
    public void facebookLogsInOnlyWithAnAccount() {
        Activity main = loginScreen();
        // The count of earlier requests is taken so that only new ones are compared.
        int before = server().requests("LoginService/LoginFromSocial").size();
        main.findViewById(R.id.authButton).performClick();
        pump(500);
        // With no account set, tapping the button sends nothing.
        assertEquals(before, server().requests("LoginService/LoginFromSocial").size());

        // The name is taken from nanoTime so that repeated runs against one server do not collide.
        String name = "fb" + System.nanoTime() % 100000;
        Session.setAccount("1000" + System.nanoTime() % 100000, name, name + "@example.org", "fb-token");
        JsonObject sent = expectCall("LoginService/LoginFromSocial", () -> main.findViewById(R.id.authButton).performClick());
        assertEquals(1, sent.get("socialType").getAsInt());
        assertEquals("fb-token", sent.get("token").getAsString());
        // Login is complete when the stored user name matches the Facebook name.
        await("the login", () -> name.equals(new SavedUserData_(app()).userName().get()));
    }

    @Test
    public void twitterRegistersWithAnEmailThenLogsIn() throws Exception {
        Activity main = loginScreen();
        main.findViewById(R.id.twitter_register).performClick();
        // The register button only starts an intent, which the test launches itself.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(TwitterRegisterActivity.class.getName(), open.getComponent().getClassName());
        String twitterId = Long.toString(7000 + System.nanoTime() % 100000);
        String name = "tw" + twitterId;

        Activity twitter = launch(open);
        authorizeTwitter(twitter, twitterId, name);
        await("the e-mail question", () -> twitter.findViewById(R.id.mail_layout).getVisibility() == View.VISIBLE);
        ((EditText) twitter.findViewById(R.id.edit_mail_twitter)).setText("nope");
        twitter.findViewById(R.id.reg_twitter_button).performClick();
        assertEquals(app().getString(R.string.twitter_error_email),
                String.valueOf(((EditText) twitter.findViewById(R.id.edit_mail_twitter)).getError()));
        ((EditText) twitter.findViewById(R.id.edit_mail_twitter)).setText(name + "@example.org");
        // A valid e-mail sends CreateFromSocial with the Twitter id.
        JsonObject created = expectCall("User/CreateFromSocial", () -> twitter.findViewById(R.id.reg_twitter_button).performClick());
        assertEquals(2, created.get("socialType").getAsInt());
        assertEquals(twitterId, created.get("userId").getAsString());
        await("the login", () -> name.equals(new SavedUserData_(app()).userName().get()));
        // The register screen closes once the account exists.
        assertTrue(twitter.isFinishing());

        // The next time the same Twitter account logs straight in.
        ProfileController.getInstance(app()).accountDeleted();
        // After the local account is removed, a new Twitter screen logs the same account in
        // without asking for an e-mail.
        Activity again = launch(new Intent(app(), TwitterRegisterActivity.class));
        authorizeTwitter(again, twitterId, name);
        await("the second login", () -> name.equals(new SavedUserData_(app()).userName().get()) && again.isFinishing());
    }

    @Test
    public void aFailedTwitterSignInShowsTheError() throws Exception {
        launch();
        Activity twitter = launch(new Intent(app(), TwitterRegisterActivity.class));
        WebView web = (WebView) twitter.findViewById(R.id.twitter_web);
        await("the authorization page", () -> shadowOf(web).getLastLoadedUrl() != null);
        // A callback with a forged verifier makes the token exchange fail.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, TwitterRegisterActivity.CALLBACK_URL + "?oauth_verifier=forged");
        // The failure appears as the text of the activity's AlertView.
        await("the error", () -> app().getString(R.string.twitter_login_error)
                .equals(((AlertView) twitter.findViewById(R.id.alert)).getError()));
    }

    private ListView linkedAccounts(Activity settings) {
        // The preference fragment sits in android.R.id.content, as on the settings screen.
        PreferenceFragment config = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        Preference vinculated = config.findPreference("vinculated");
        // Calls the click listener directly; it shows the linked accounts list in the same
        // activity.
        vinculated.getOnPreferenceClickListener().onPreferenceClick(vinculated);
        pump(500);
        // May be null if the list has not been shown yet.
        return (ListView) settings.findViewById(R.id.accounts_list);
    }

    @Test
    public void accountsAreLinkedAndUnlinked() throws Exception {
        JsonObject me = newUser("gil");
        logIn(me);
        launch();
        Activity settings = launch(new Intent(app(), SettingsActivity.class).putExtra("type", "settings"));
        ListView accounts = linkedAccounts(settings);
        // Both networks are listed as rows before anything is linked.
        await("the rows", () -> rows(accounts).toString().contains("Facebook") && rows(accounts).toString().contains("Twitter"));

        // With a fake Facebook account set, tapping the row links it at once.
        Session.setAccount("3333" + System.nanoTime() % 1000, "gil_fb", "gil@example.org", "fb-token");
        JsonObject facebook = expectCall("LoginService/AddLogin", () -> tapRow(accounts, "Facebook"));
        assertEquals(1, facebook.get("socialType").getAsInt());
        await("the linked facebook row", () -> rows(accounts).toString().contains("gil_fb"));

        // Tapping Twitter starts the Twitter screen instead of linking directly.
        tapRow(accounts, "Twitter");
        Intent open = shadowOf(settings).getNextStartedActivity();
        // The forResult extra tells the Twitter screen to return its result instead of logging in.
        assertTrue(open.getBooleanExtra("forResult", false));
        Activity twitter = launch(open);
        authorizeTwitter(twitter, "8888", "gil_tw");
        await("the twitter result", twitter::isFinishing);
        // The link is sent when the settings fragment resumes, so onResume is called by hand here.
        JsonObject linked = expectCall("LoginService/AddLogin", () -> {
            settings.getFragmentManager().findFragmentById(android.R.id.content).onResume();
        });
        assertEquals(2, linked.get("socialType").getAsInt());
        assertEquals("8888", linked.get("userSocialId").getAsString());
        await("the linked twitter row", () -> rows(accounts).toString().contains("gil_tw"));

        // A linked row's text changes to "associated as" plus the name, so the tap finds it by
        // that text.
        tapRow(accounts, app().getString(R.string.associated_as) + " gil_fb");
        // Unlinking needs the confirmation dialog's positive button.
        expectCall("LoginService/RemoveLogin", () -> ShadowAlertDialog.getLatestAlertDialog()
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        await("the unlinked row", () -> !rows(accounts).toString().contains("gil_fb"));
    }

    @Test
    public void friendsFromTheSameNetworksCanBeFollowed() {
        JsonObject friend = newUser("hana");
        // Both users link Facebook through the API so that they share a network.
        api("LoginService/AddLogin", "socialType", 1, "userId", id(friend), "userSocialId", "4441",
                "token", friend.get("Token").getAsString(), "externalToken", "x", "data", "", "userName", "hana_fb");
        JsonObject me = newUser("ivo");
        api("LoginService/AddLogin", "socialType", 1, "userId", id(me), "userSocialId", "4442",
                "token", me.get("Token").getAsString(), "externalToken", "x", "data", "", "userName", "ivo_fb");
        logIn(me);
        Activity main = launch();
        ((ListView) main.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView())
                .performItemClick(null, MainActivity.FRIENDS, MainActivity.FRIENDS);
        pump(300);
        FriendsTabFragment tabs = (FriendsTabFragment) main.getFragmentManager().findFragmentById(R.id.container);
        // The search-friends menu action starts the follow-friends screen.
        tabs.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_search_friends));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(FollowFriendsActivity.class.getName(), open.getComponent().getClassName());
        Activity follow = launch(open);
        ListView list = (ListView) follow.findViewById(R.id.followed_list);
        String name = friend.get("UserName").getAsString();
        // The list fills in the background, so the test waits for the friend's name.
        await("the facebook friends", () -> rows(list).toString().contains(name));

        // The row comes from the adapter, because the list may not have laid out its children yet.
        View row = list.getAdapter().getView(0, null, list);
        JsonObject followed = expectCall("User/Follow", () -> row.findViewById(R.id.follow_button).performClick());
        // friendId is an array even when only one friend is followed.
        assertEquals(id(friend), followed.getAsJsonArray("friendId").get(0).getAsString());

        // Follow all sends every listed friend, here only one, and then closes the screen.
        JsonObject all = expectCall("User/Follow", () -> shadowOf(follow).clickMenuItem(R.id.action_follow_all));
        assertEquals(1, all.getAsJsonArray("friendId").size());
        await("the closing", follow::isFinishing);
        // The list keeps its rows after the screen starts closing.
        assertFalse(rows(list).isEmpty());
    }
}
