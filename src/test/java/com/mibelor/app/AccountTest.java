/*
 * Drives the app end to end under Robolectric against the server returned by server(). Each test
 * creates users, launches activities, types and clicks, and then checks both the request bodies
 * the server received and the resulting UI and stored session. AppHarness supplies launch, pump,
 * await, expectCall and the other helpers; the local ones here navigate the drawer and fill
 * fields. Where a request count is asserted unchanged, the test relies on client-side validation
 * stopping the request before it is queued. main must be assigned by launch before section,
 * select, drawerName or openFromLogin are used.
 */
package com.mibelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.preference.PreferenceFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.preference.Preference;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.mibelor.app.datatypes.SavedUserData_;
import com.mibelor.app.edit.EditProfileActivity;
import com.mibelor.app.edit.EditProfileService;
import com.mibelor.app.profile.LoginFragment;
import com.mibelor.app.profile.ProfileFragment;
import com.mibelor.app.profile.activity.RegisterActivity;
import com.mibelor.app.profile.activity.ResetActivity;
import com.mibelor.app.profile.activity.ResetPassActivity;
import com.mibelor.app.profile.controllers.ProfileController;
import com.mibelor.app.settings.SettingsActivity;
import com.mibelor.app.views.AlertView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/** J6, J9-J12, J14-J16: logging in, registering, resetting the password, editing, leaving. */
public class AccountTest extends AppHarness {

    /**
     * The launched main activity; the helpers below read its fragments and views, so each test
     * assigns it before calling them.
     */
    private Activity main;

    /**
     * The fragment currently in the main container, which is the section chosen in the drawer.
     */
    private Fragment section() {
        return main.getFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Clicks a drawer row by position, e.g. MainActivity.PROFILE, then pumps for 300 before the
     * caller inspects the section.
     */
    private void select(int position) {
        ((ListView) main.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView())
                .performItemClick(null, position, position);
        pump(300);
    }

    /**
     * The user name shown in the drawer's first row, which shows the user_anonymous text when
     * nobody is logged in.
     */
    private String drawerName() {
        ListView drawer = (ListView) main.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        return ((TextView) drawer.getChildAt(0).findViewById(R.id.drawer_username)).getText().toString();
    }

    private void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    /**
     * Clicks a link on the login fragment and launches whatever activity that click started,
     * returning it for the caller to drive.
     */
    private Activity openFromLogin(int link) {
        main.findViewById(link).performClick();
        return launch(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aRegisteredUserLogsIn() {
        JsonObject user = newUser("alba");
        String name = user.get("UserName").getAsString();
        main = launch();
        select(MainActivity.PROFILE);
        assertTrue(section() instanceof LoginFragment);

        // Counting requests before and after shows that the one-letter user name is rejected
        // locally, since the count stays the same.
        int before = server().requests("LoginService/Login").size();
        type(main, R.id.user_name, "a");
        type(main, R.id.password, "secret1");
        main.findViewById(R.id.login_button).performClick();
        pump(300);
        assertEquals(before, server().requests("LoginService/Login").size());

        type(main, R.id.user_name, name);
        type(main, R.id.password, "wrong-password");
        // A wrong password does reach the server, and the server's refusal appears in the alert as
        // the password_invalid_exception text.
        expectCall("LoginService/Login", () -> main.findViewById(R.id.login_button).performClick());
        await("the refusal", () -> app().getString(R.string.password_invalid_exception)
                .equals(((AlertView) main.findViewById(R.id.alert)).getError()));

        type(main, R.id.password, "secret1");
        // The captured body carries the user name as userId and the password as token.
        JsonObject sent = expectCall("LoginService/Login", () -> main.findViewById(R.id.login_button).performClick());
        assertEquals(name, sent.get("userId").getAsString());
        assertEquals("secret1", sent.get("token").getAsString());
        // Success is checked twice: first the saved user name, then the profile section and the
        // drawer showing it.
        await("the login", () -> name.equals(new SavedUserData_(app()).userName().get()));
        await("the profile", () -> section() instanceof ProfileFragment && drawerName().equals(name));
    }

    @Test
    public void aNewUserRegisters() {
        JsonObject taken = newUser("taken");
        main = launch();
        select(MainActivity.PROFILE);
        Activity register = openFromLogin(R.id.register_text);
        assertEquals(RegisterActivity.class, register.getClass());

        type(register, R.id.user_name, taken.get("UserName").getAsString());
        // The availability check reacts to typing alone, with no button press, and puts its
        // message in the field error.
        await("the name check", () -> app().getString(R.string.user_name_not_avaliable)
                .equals(String.valueOf(((EditText) register.findViewById(R.id.user_name)).getError())));

        // A suffix from nanoTime keeps names apart across runs, e.g. 123456789 % 100000 gives
        // newbie56789.
        String name = "newbie" + System.nanoTime() % 100000;
        type(register, R.id.user_name, name);
        type(register, R.id.password, "secret1");
        type(register, R.id.email, name + "@example.org");
        // Every field is filled but the services checkbox is still unticked, so the create request
        // must not be sent.
        int before = server().requests("User/Create").size();
        register.findViewById(R.id.register).performClick();
        pump(300);
        assertEquals(before, server().requests("User/Create").size());

        ((CheckBox) register.findViewById(R.id.servicesCheck)).setChecked(true);
        expectCall("User/Create", () -> register.findViewById(R.id.register).performClick());
        await("the login", () -> name.equals(new SavedUserData_(app()).userName().get()));
        // After registering, the register screen goes on to EditProfileActivity.
        assertEquals(EditProfileActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aForgottenPasswordIsReset() {
        JsonObject user = newUser("berta");
        String name = user.get("UserName").getAsString();
        main = launch();
        select(MainActivity.PROFILE);
        Activity reset = openFromLogin(R.id.reset_text);
        assertEquals(ResetActivity.class, reset.getClass());
        // An address that fails the mail pattern is refused before any request.
        type(reset, R.id.email, "not-an-email");
        int before = server().requests("User/SendResetPasswordKey").size();
        reset.findViewById(R.id.reset).performClick();
        assertEquals(before, server().requests("User/SendResetPasswordKey").size());
        // An unknown but well-formed address reaches the server and comes back as
        // mail_not_exists_exception.
        type(reset, R.id.email, "nobody@example.org");
        expectCall("User/SendResetPasswordKey", () -> reset.findViewById(R.id.reset).performClick());
        await("the unknown mail", () -> app().getString(R.string.mail_not_exists_exception)
                .equals(((AlertView) reset.findViewById(R.id.alert)).getError()));
        type(reset, R.id.email, name + "@example.org");
        expectCall("User/SendResetPasswordKey", () -> reset.findViewById(R.id.reset).performClick());
        // A known address closes the screen and shows the mail_sent toast.
        await("the mail", reset::isFinishing);
        assertEquals(app().getString(R.string.mail_sent), ShadowToast.getTextOfLatestToast());

        // J11: the link in the mail sets a new password.
        List<String> outbox = server().getOutbox();
        // The newest outbox entry is tab separated, and its second field is the reset link.
        String link = outbox.get(outbox.size() - 1).split("\t")[1];
        // Prefixing the key with x spoils it while keeping the link's shape, so the server refuses
        // it.
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(link.replace("restoreKey=", "restoreKey=x")));
        // The plain ACTION_VIEW link must resolve to ResetPassActivity through the manifest before
        // the test launches that activity explicitly.
        assertEquals(ResetPassActivity.class.getName(), app().getPackageManager().resolveActivity(open, 0).activityInfo.name);
        Activity wrongKey = launch(open.setClass(app(), ResetPassActivity.class));
        type(wrongKey, R.id.UserNewPassReset, "newsecret");
        expectCall("User/ResetPassword", () -> wrongKey.findViewById(R.id.PassReset).performClick());
        await("the refusal", () -> app().getString(R.string.key_invalid_exception)
                .equals(((AlertView) wrongKey.findViewById(R.id.alert)).getError()));

        Activity pass = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app(), ResetPassActivity.class));
        // The untouched link pre-fills the user name on the reset screen.
        assertEquals(name, ((EditText) pass.findViewById(R.id.UserNameReset)).getText().toString());
        type(pass, R.id.UserNewPassReset, "newsecret");
        expectCall("User/ResetPassword", () -> pass.findViewById(R.id.PassReset).performClick());
        // A successful reset starts MainActivity from the reset screen.
        await("the main screen", () -> {
            Intent next = shadowOf(pass).getNextStartedActivity();
            return next != null && MainActivity.class.getName().equals(next.getComponent().getClassName());
        });
        // A direct login with the new password returns the same user id, showing that the change
        // reached the server.
        assertEquals(id(user), api("LoginService/Login", "userId", name, "token", "newsecret", "data", "", "socialType", 0,
                "deviceInfo", "", "anonymousUserId", "").getAsJsonObject("Value").get("UserId").getAsString());
    }

    @Test
    public void theProfileIsEditedWithAPhoto() throws Exception {
        JsonObject user = newUser("ciro");
        logIn(user);
        main = launch();
        select(MainActivity.PROFILE);
        // The own profile with no description shows description_empty, confirming it loaded before
        // the test leaves it.
        await("the own profile", () -> texts(section().getView()).contains(app().getString(R.string.description_empty)));
        leave(main);
        Activity edit = launch(new Intent(app(), EditProfileActivity.class));
        await("the loaded user", () -> ((EditText) edit.findViewById(R.id.email_edit)).getText().toString()
                .equals(user.get("UserName").getAsString() + "@example.org"));
        // URL format is checked as the field is typed, without confirming.
        type(edit, R.id.url, "not a url");
        assertEquals(app().getString(R.string.url_format), String.valueOf(((EditText) edit.findViewById(R.id.url)).getError()));
        type(edit, R.id.url, "http://ciro.example.org");
        type(edit, R.id.description_edit, "I like plazas");
        // A bad name shows its error there only; the empty password is not checked.
        type(edit, R.id.name, "");
        shadowOf(edit).clickMenuItem(R.id.action_confirm);
        assertNotNull(((EditText) edit.findViewById(R.id.name)).getError());
        assertNull(((EditText) edit.findViewById(R.id.password)).getError());
        String name = user.get("UserName").getAsString() + "b";
        type(edit, R.id.name, name);

        // The picker hands back the photo the user picked.
        edit.findViewById(R.id.take_photo).performClick();
        assertNotNull(shadowOf(edit).getNextStartedActivity());
        File picked = File.createTempFile("picked", ".jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            android.graphics.Bitmap.createBitmap(60, 60, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, out);
        }
        // Hands the temp file to the edit fragment as a RESULT_OK picker result, after take_photo
        // has started some activity.
        edit.getFragmentManager().findFragmentById(R.id.edit_profile_fragment)
                .onActivityResult(7777, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The preview is in place once its drawable is as wide as the 60 by 60 bitmap written
        // above.
        await("the picked photo", () -> ((ImageView) edit.findViewById(R.id.update_photo)).getDrawable().getIntrinsicWidth() == 60);

        // With valid fields, confirming sends User/Update through EditProfileService, carrying the
        // description, the URL and a non-empty base64 photo.
        JsonObject update = expectCall("User/Update", () -> shadowOf(edit).clickMenuItem(R.id.action_confirm));
        assertTrue(started(EditProfileService.class));
        assertEquals("I like plazas", update.get("description").getAsString());
        assertEquals("http://ciro.example.org", update.get("url").getAsString());
        assertFalse(update.get("photoBase64").getAsString().isEmpty());
        // The uploaded photo must then be served at a path built from the user id.
        HttpURLConnection avatar = (HttpURLConnection) new URL(StandInApp.baseUrl() + "/users-photos/" + id(user) + ".140.jpg").openConnection();
        assertEquals(200, avatar.getResponseCode());
        // Back on the own profile, the edit shows.
        comeBack(main);
        await("the edited profile", () -> texts(section().getView()).containsAll(List.of(name, "I like plazas", "http://ciro.example.org")));
    }

    private PreferenceFragment settings() {
        Activity settings = launch(new Intent(app(), SettingsActivity.class).putExtra("type", "settings"));
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private void click(PreferenceFragment fragment, String key) {
        Preference preference = fragment.findPreference(key);
        // Calls the preference's click listener directly instead of touching a view, then pumps
        // briefly.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        pump(100);
    }

    @Test
    public void loggingOutFallsBackToTheAnonymousSession() {
        JsonObject user = newUser("dora");
        logIn(user);
        main = launch();
        // Read before logging out so the test can check that the session falls back to this exact
        // id.
        String anonymous = ProfileController.getInstance(app()).getAnonymousUserSessionInfo().getUserId();
        // The logout request names the logged-in user, not the anonymous one.
        JsonObject sent = expectCall("LoginService/Logout", () -> click(settings(), "logout"));
        assertEquals(id(user), sent.get("userId").getAsString());
        await("the anonymous session", () -> anonymous.equals(session().getUserId()));
        assertFalse(ProfileController.getInstance(app()).isLogged());
        await("the anonymous drawer", () -> drawerName().equals(app().getString(R.string.user_anonymous)));
    }

    @Test
    public void deletingTheAccountFallsBackToTheAnonymousSession() {
        JsonObject user = newUser("edu");
        logIn(user);
        launch();
        PreferenceFragment settings = settings();
        click(settings, "deleteuser");
        // Deleting asks for confirmation first; only the dialog's positive button sends
        // User/Delete.
        JsonObject sent = expectCall("User/Delete", () -> ShadowAlertDialog.getLatestAlertDialog()
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        assertEquals(id(user), sent.get("userId").getAsString());
        await("the anonymous session", () -> !ProfileController.getInstance(app()).isLogged());
        // The replacement session carries the user name Anonymous.
        assertEquals("Anonymous", session().getUserName());
    }

    @Test
    public void theDeviceIsRegisteredAndALanguageChangeSendsItAgain() {
        main = launch();
        // Even before login the anonymous session registers the device, with a DeviceToken
        // starting with gcm- inside the deviceInfo JSON string.
        await("the anonymous device registration", () -> server().requests("LoginService/SetDeviceInfo").stream()
                .anyMatch(body -> body.get("userId").getAsString().equals(session().getUserId())
                        && body.get("deviceInfo").getAsString().contains("\"DeviceToken\":\"gcm-")));
        JsonObject user = newUser("fabi");
        logIn(user);
        // Logging in registers the device again under the user's own id.
        await("the user's device registration", () -> server().requests("LoginService/SetDeviceInfo").stream()
                .anyMatch(body -> body.get("userId").getAsString().equals(id(user))));
        Configuration spanish = new Configuration(main.getResources().getConfiguration());
        spanish.setLocale(new Locale("es"));
        // A locale change delivered to the main activity sends SetDeviceInfo once more, for the
        // current session.
        JsonObject sent = expectCall("LoginService/SetDeviceInfo", () -> main.onConfigurationChanged(spanish));
        assertEquals(session().getUserId(), sent.get("userId").getAsString());
    }
}
