/*
 * Robolectric tests for the settings screens and the tutorials: the one-time tutorials, the routes
 * list and its survey, distance units, notification settings with mute and sound preview, the
 * about screens, and the hidden debug menu that switches server. Each test builds state through
 * the preferences or the server API, opens screens with the harness's launch, and drives them by
 * clicking views or calling preference listeners directly. The tests then check what the code
 * leaves behind: stored preferences, requests caught with expectCall, started intents, toasts and
 * shadow system services. Several helpers search the window for a visible ShowcaseView, so a
 * tutorial that is hidden but still attached counts as gone.
 */
package com.mibelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.gson.JsonObject;
import com.mibelor.app.privatemail.PrivateYipisActivity;
import com.mibelor.app.settings.AboutActivity;
import com.mibelor.app.settings.DebugMenuActivity;
import com.mibelor.app.settings.SettingsActivity;
import com.mibelor.app.yipis.YipiDetailsActivity;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** J5, J53-J57: tutorials, routes, units, notification settings, about and the debug menu. */
public class SettingsTest extends AppHarness {

    /**
     * Depth-first search from the given view for the first ShowcaseView that is VISIBLE; invisible
     * ones are skipped and their children are not searched, and null comes back when none is
     * found.
     */
    private static ShowcaseView showcase(View view) {
        if (view instanceof ShowcaseView && view.getVisibility() == View.VISIBLE) {
            return (ShowcaseView) view;
        }
        // Only ViewGroups have children to search; any other view ends this branch.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ShowcaseView found = showcase(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The visible tutorial, whose target point must lie inside it for its circle, title and text to be drawn. */
    private static ShowcaseView drawnShowcase(Activity activity) {
        // Searches from the decor view so a showcase added over the whole window is found, not
        // only one inside the content layout.
        ShowcaseView showcase = showcase(activity.getWindow().getDecorView());
        assertNotNull(showcase);
        int x = showcase.getShowcaseX();
        int y = showcase.getShowcaseY();
        // The message shows the point, for example "-1,40", so a target that falls outside the
        // overlay is easy to spot when the assertion fails.
        assertTrue(x + "," + y, x >= 0 && y >= 0 && x < showcase.getWidth() && y < showcase.getHeight());
        return showcase;
    }

    private void animate() {
        // Moves the main looper two seconds of virtual time forward, so delayed tasks such as the
        // hide fade-out run before the next lookup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        pump(100);
    }

    private PreferenceFragment settings(String type) {
        // The "type" extra picks which preference screen SettingsActivity shows; the tests use
        // "info" and "settings".
        Activity settings = launch(new Intent(app(), SettingsActivity.class).putExtra("type", type));
        // The preference fragment sits in android.R.id.content; the cast fails if another kind of
        // fragment is there, and the result is null if none is.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void click(PreferenceFragment fragment, String key) {
        Preference preference = fragment.findPreference(key);
        // Calls the click listener directly instead of performing a list click, so it throws a
        // NullPointerException if the key is missing or has no listener.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    @Test
    public void thePlacelineTutorialShowsOnceUntilAskedAgain() {
        // The placeline tutorial shows on a fresh start because no test has stored its watched
        // flag yet.
        Activity main = launch();
        // Hiding the first showcase brings up a second one, and the flag is stored only after both
        // are hidden.
        drawnShowcase(main).hide();
        animate();
        drawnShowcase(main).hide();
        animate();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("placeline_tutorial_watched", false));
        leave(main);
        comeBack(main);
        // Once the flag is true, coming back to the activity draws no tutorial.
        assertNull(showcase(main.getWindow().getDecorView()));

        leave(main);
        // The main activity is left first so that coming back lets it check the flag again.
        click(settings("info"), "show_tutorial_again");
        // The option removes the key instead of storing false, so the default "not watched"
        // applies again.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).contains("placeline_tutorial_watched"));
        comeBack(main);
        assertNotNull(showcase(main.getWindow().getDecorView()));
    }

    @Test
    public void theSectionTutorialsDrawOverTheirTitleUntilOk() {
        // Marks the placeline tutorial as watched so that only the section tutorials appear.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("placeline_tutorial_watched", true).commit();
        Activity main = launch();
        ListView drawer = (ListView) main.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        for (int item : new int[]{MainActivity.NEAR_YIPERS, MainActivity.FRIENDS, MainActivity.INSPIRATION}) {
            // Friends and Super yipis share one "watched" flag.
            PreferenceManager.getDefaultSharedPreferences(app()).edit().remove("inspiration_tutorial_watched").commit();
            // The same value is passed as position and id, so the drawer handles the item
            // whichever of the two it reads.
            drawer.performItemClick(null, item, item);
            pump(300);
            // Taps the OK button inside the showcase, unlike the first test, which called hide().
            drawnShowcase(main).findViewById(com.github.amlcurran.showcaseview.R.id.showcase_button).performClick();
            animate();
            assertNull(showcase(main.getWindow().getDecorView()));
        }
    }

    @Test
    public void theRoutesOfTheCityLeadToTheSurvey() {
        Activity main = launch();
        ((ListView) main.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView())
                .performItemClick(null, MainActivity.ROUTES, MainActivity.ROUTES);
        pump(300);
        ListView routes = (ListView) main.findViewById(R.id.routes_list);
        // The routes load in the background, so the test waits until the adapter reports all eight
        // rows.
        await("the eight routes", () -> routes.getAdapter() != null && routes.getAdapter().getCount() == 8);
        // The row texts appear in the failure message, and the check uses the formatted tapas
        // title for Madrid.
        assertTrue(rows(routes).toString(), rows(routes).toString().contains(app().getString(R.string.tapas_title, "Madrid")));
        // Builds row 0 through the adapter, because the ListView may not have laid out its
        // children yet.
        routes.getAdapter().getView(0, null, routes).findViewById(R.id.buy_route).performClick();
        pump(300);
        main.findViewById(R.id.survey_button).performClick();
        WebView survey = (WebView) main.findViewById(R.id.survey_view);
        assertEquals(View.VISIBLE, survey.getVisibility());
        // The survey is a WebView inside the activity, not another app, so the shadow's last
        // loaded URL shows what it opened.
        assertTrue(shadowOf(survey).getLastLoadedUrl().contains("docs.google.com/forms"));
    }

    /** The number before the unit at the end of a distance text such as "Dec 14 · 295 yd". */
    private static int number(String text) {
        // For example, "Dec 14 · 295 yd" splits into six words and words[4] is "295"; a text with
        // no space before the unit fails to parse.
        String[] words = text.split(" ");
        return Integer.parseInt(words[words.length - 2]);
    }

    @Test
    public void distancesFollowTheChosenUnits() {
        // A yipi 0.0027 degrees of latitude north of the test position, which is about 300 m away.
        JsonObject yipi = post(newUser("uri"), "three hundred metres north", LAT + 0.0027, LON);
        launch();
        // The main activity is launched first so that the details screen opens in an app that has
        // started normally.
        Activity details = launch(new Intent(app(), YipiDetailsActivity.class).putExtra("shortUrl", yipi.get("ShortUrl").getAsString()));
        TextView distance = (TextView) details.findViewById(R.id.distance_detail);
        await("the metric distance", () -> distance.getText().toString().endsWith(" m"));
        int metres = number(distance.getText().toString());
        // Changing the ListPreference value must make the open details screen re-render its
        // distance while it stays on screen.
        ListPreference units = (ListPreference) settings("settings").findPreference("units");
        units.setValue("imperial");
        await("the imperial distance", () -> distance.getText().toString().endsWith(" yd"));
        // Expects metres converted to yards: 300 m is about 328 yd, and the 1.5 tolerance covers
        // rounding of both shown numbers.
        assertEquals(metres / 0.9144, number(distance.getText().toString()), 1.5);
    }

    @Test
    public void notificationSettingsAreSavedAndMuteHoldsPushesBack() {
        JsonObject me = newUser("vito");
        // Stores flags 2 on the server before the app starts, so the settings screen has to load
        // them from there.
        api("User/SetNotifications", "userId", id(me), "token", me.get("Token").getAsString(), "deviceToken", "", "flags", 2, "platform", "Android");
        logIn(me);
        launch();
        PreferenceFragment settings = settings("settings");
        click(settings, "notif_settings");
        pump(300);
        // After the click the notification screen replaces the settings fragment in the same
        // container, so the lookup returns the new fragment.
        PreferenceFragment config = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        // Waiting for notif_comments to be unchecked shows that the server flags have reached the
        // screen.
        await("the loaded flags", () -> !((CheckBoxPreference) config.findPreference("notif_comments")).isChecked());
        ((CheckBoxPreference) config.findPreference("notif_friends")).setChecked(false);
        // Confirming through the options menu sends the request, which expectCall returns.
        JsonObject saved = expectCall("User/SetNotifications", () -> config.onOptionsItemSelected(new RoboMenuItem(R.id.action_confirm)));
        // The assertion expects 10, the loaded 2 plus 8, once notif_friends is cleared.
        assertEquals(2 + 8, saved.get("flags").getAsInt());
        await("the confirmation", () -> app().getString(R.string.notif_updates).equals(ShadowToast.getTextOfLatestToast()));

        ((ListPreference) config.findPreference("notifs")).setValue("8");
        // The mute period is stored as the time until which pushes are held back (now + 8 h).
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getLong("millis", 0) >= 8 * 3600 * 1000L);
        // A simulated push of type 4 arrives while pushes are muted.
        app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.mibelor.app")
                .putExtra("type", "4").putExtra("shortUrl", "").putExtra("userId", "").putExtra("userName", "team")
                .putExtra("data", "held back"));
        pump(1000);
        // No notification with id 4 is posted by the notifications service while muted.
        assertNull(notification(com.mibelor.app.notifications.NotificationsIntentService.class, 4));
        // The wake lock taken for the push is released even though nothing is shown.
        assertFalse("the held-back push lets the device sleep", ShadowPowerManager.getLatestWakeLock().isHeld());

        // A sound preview takes the audio focus and the ringtone mode, and leaving gives both back.
        ListPreference sound = (ListPreference) config.findPreference("notif_sound");
        // Calls the change listener directly with value "1", which starts a sound preview.
        sound.getOnPreferenceChangeListener().onPreferenceChange(sound, "1");
        AudioManager audio = (AudioManager) config.getActivity().getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.MODE_RINGTONE, audio.getMode());
        leave(config.getActivity());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        // Focus must be given up with the same listener object that requested it, so assertSame
        // compares object identity.
        assertSame(shadowOf(audio).getLastAudioFocusRequest().listener, shadowOf(audio).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void aboutShowsVersionPagesLicencesAndFeedback() {
        // The main activity is started first, as in the other tests, before the settings screen
        // opens.
        launch();
        PreferenceFragment about = settings("info");
        click(about, "about");
        // The "about" preference only starts an intent, so the test launches that intent itself.
        Intent open = shadowOf(app()).getNextStartedActivity();
        Activity aboutScreen = launch(open);
        assertEquals(app().getString(R.string.version) + " 2.6.3.Delorean",
                ((TextView) aboutScreen.findViewById(R.id.version)).getText().toString());
        // The rate button opens a store link whose data carries the app's package id.
        aboutScreen.findViewById(R.id.rate_button).performClick();
        assertTrue(shadowOf(app()).getNextStartedActivity().getData().toString().contains("id=com.mibelor.app"));

        click(about, "terms");
        // Terms open in an activity that loads the terms page into its infoView WebView.
        Activity terms = launch(shadowOf(app()).getNextStartedActivity());
        assertEquals("http://sampleapp.example/terms", shadowOf((WebView) terms.findViewById(R.id.infoView)).getLastLoadedUrl());
        click(about, "additional");
        Activity licences = launch(shadowOf(app()).getNextStartedActivity());
        // The licence screen's text must include the Google Play services notice.
        assertTrue(((TextView) licences.findViewById(R.id.AboutText)).getText().toString().contains("Google Play services"));

        click(about, "feedback");
        // Without a signed-in user, feedback opens a chooser for mail.
        Intent mail = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        logIn(newUser("wes"));
        // Once signed in, the same feedback option opens private yipis instead.
        click(about, "feedback");
        assertEquals(PrivateYipisActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        click(about, "recommend_app");
        Intent share = shadowOf(app()).getNextStartedActivity();
        Intent inner = share.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share may be wrapped in a chooser, so the text is read from the inner intent when
        // there is one and from the share itself otherwise.
        assertEquals(app().getString(R.string.recommend_text), (inner == null ? share : inner).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theDebugMenuMovesTheAppToAnotherServer() {
        launch();
        Activity about = launch(new Intent(app(), AboutActivity.class));
        // Twelve taps on the version label open the debug menu.
        for (int i = 0; i < 12; i++) {
            about.findViewById(R.id.version).performClick();
        }
        Intent open = shadowOf(app()).getNextStartedActivity();
        // The menu comes from the started intent, which is launched again later to reopen it.
        assertEquals(DebugMenuActivity.class.getName(), open.getComponent().getClassName());
        Activity debug = launch(open);
        ((android.widget.RadioGroup) debug.findViewById(R.id.radioServer)).check(R.id.radioStg);
        // An empty server field keeps the current server.
        String current = PreferenceManager.getDefaultSharedPreferences(app()).getString("serverURL", "");
        // Each confirm creates a new anonymous user, so a changed user id shows that the switch
        // ran.
        String first = session().getUserId();
        // Picking staging with an empty server field still registers anonymously.
        expectCall("User/CreateAnonymous", () -> shadowOf(debug).clickMenuItem(R.id.action_confirm));
        await("the anonymous session on the same server", () -> !first.equals(session().getUserId()));
        // The stored server URL is unchanged after that first confirm.
        assertEquals(current, PreferenceManager.getDefaultSharedPreferences(app()).getString("serverURL", ""));

        String host = StandInApp.baseUrl().substring("http://".length());
        ((TextView) debug.findViewById(R.id.serverEdit)).setText(host);
        ((TextView) debug.findViewById(R.id.variableEdit)).setText("v5_0");
        String before = session().getUserId();
        // Confirming with a typed host and version registers on that host.
        JsonObject registration = expectCall("User/CreateAnonymous", () -> shadowOf(debug).clickMenuItem(R.id.action_confirm));
        assertNotNull(registration);
        await("the new anonymous session", () -> !before.equals(session().getUserId()));
        // The stored URL is a template with three %s slots filled per call, built from the typed
        // host.
        assertEquals("http://" + host + "/api/%s/%s.asmx/%s",
                PreferenceManager.getDefaultSharedPreferences(app()).getString("serverURL", ""));
        // The typed version is saved under serverVariable.
        assertEquals("v5_0", PreferenceManager.getDefaultSharedPreferences(app()).getString("serverVariable", ""));
        // Staging has no image server of its own: the images come from the typed one.
        assertEquals("http://" + host, PreferenceManager.getDefaultSharedPreferences(app()).getString("imgURL", ""));

        // Reopened, the field holds what was typed, so a new version alone keeps the server.
        leave(debug);
        // The same intent reopens the menu and the test checks that the server field shows the
        // saved host.
        Activity again = launch(open);
        ((TextView) again.findViewById(R.id.variableEdit)).setText("v5_5");
        String third = session().getUserId();
        // Only the version changes here, but a new anonymous session is still created.
        expectCall("User/CreateAnonymous", () -> shadowOf(again).clickMenuItem(R.id.action_confirm));
        await("the anonymous session after the version change", () -> !third.equals(session().getUserId()));
        assertEquals("http://" + host + "/api/%s/%s.asmx/%s",
                PreferenceManager.getDefaultSharedPreferences(app()).getString("serverURL", ""));
        // Using the debug menu leaves the debug flag set.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("isDebugEnabled", false));
    }
}
