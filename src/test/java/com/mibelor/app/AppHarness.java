/*
 * Drives the app under Robolectric the way a device and its system would, so subclasses can write
 * tests as user actions. launch feeds location fixes and repeatedly plays the host. Each host step
 * idles the main looper, then creates or reuses a controller for every service the app asked to
 * start and delivers its start command. The services and activities maps hold the controllers that
 * later calls such as leave, rotate, stopService and notification look up, so activities must come
 * from launch or rotate. After each test, newProcess tears everything down and clears the app's
 * static state.
 */
package com.mibelor.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.mibelor.app.datatypes.UserSessionInfo;
import com.mibelor.app.profile.controllers.ProfileController;
import com.mibelor.standin.ApiServer;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

/**
 * Runs the app as a device would, against the stand-in server: the host's part only. It gives
 * location fixes, idles the main looper, runs the services the app starts and hands out the
 * broadcasts it sends (Robolectric delivers them while idling).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class, qualifiers = "w360dp-h640dp")
public abstract class AppHarness {
    /**
     * Read once at class load from the lat and lon system properties, so a run can move the
     * device; a value that is not a number fails class initialization.
     */
    public static final double LAT = Double.parseDouble(System.getProperty("lat", "40.416775"));
    public static final double LON = Double.parseDouble(System.getProperty("lon", "-3.703790"));

    /**
     * Keyed by service class name, so there is one controller per service class; hostStep fills
     * it, and stopService and newProcess empty it.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Keyed by the activity instance that launch or rotate returned; leave, comeBack and reopen
     * throw NullPointerException for any other activity.
     */
    private final Map<Activity, ActivityController<? extends Activity>> activities = new HashMap<>();
    /**
     * Shared by all services and only ever incremented, so the first start command gets 1 and
     * every later one a larger id.
     */
    private int startId;

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static ApiServer server() {
        return StandInApp.server();
    }

    /** Location is on and the device reports this position. */
    protected void fix(double lat, double lon) {
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // Both switches are set before the fix, so the app sees location available and the GPS
        // provider on whenever it checks.
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Fused updates come at most every 15 s.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(16));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // The fix carries a 10 m accuracy plus both the wall-clock time and the elapsed-realtime
        // stamp, so it reads as current by either clock.
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(location);
    }

    /** Launches the manifest's launcher activity with the device at (LAT, LON). */
    protected Activity launch() {
        // The package must declare a launcher activity; otherwise getLaunchIntentForPackage
        // returns null and the next overload fails with NullPointerException.
        return launch(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    protected <T extends Activity> T launch(Intent intent) {
        return launch(intent, true);
    }

    protected <T extends Activity> T launch(Intent intent, boolean locationOn) {
        if (locationOn) {
            // The services the app started get going, and the device reports its place.
            pump(300);
            fix(LAT, LON);
            pump(300);
        } else {
            // With location off no fix is given at all, so the app sees location disabled from its
            // first step.
            shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        }
        ActivityController<? extends Activity> controller;
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // The intent must name an explicit component; its class is loaded by name and taken by
            // setup through create, start and resume.
            controller = Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        activities.put(controller.get(), controller);
        pump(500);
        // A second fix after setup gives a position to any listener the new activity registered
        // while it was created; the first fix only reached what was already running.
        if (locationOn) {
            fix(LAT, LON);
        }
        pump(500);
        @SuppressWarnings("unchecked")
        T activity = (T) controller.get();
        return activity;
    }

    /** The user leaves this screen for another one: it is paused and stopped. */
    protected void leave(Activity activity) {
        // Only pause and stop: the activity is not destroyed, so comeBack can restart the same
        // instance.
        activities.get(activity).pause().stop();
        pump(100);
    }

    /** The user comes back to this screen. */
    protected void comeBack(Activity activity) {
        activities.get(activity).restart().resume();
        pump(300);
    }

    /** The app is opened again with a new intent while this screen shows, as from a notification. */
    protected void reopen(Activity activity, Intent intent) {
        // The activity is paused around the new intent and stays the same instance, so the map
        // needs no change.
        activities.get(activity).pause().newIntent(intent).resume();
        pump(300);
    }

    /** The device turns: the activity is made again from its saved state. */
    protected <T extends Activity> T rotate(T activity) {
        // recreate makes a new activity instance under the same controller, so the entry moves
        // from the old key to the new one; an untracked activity throws here.
        ActivityController<? extends Activity> controller = activities.remove(activity).recreate();
        @SuppressWarnings("unchecked")
        T turned = (T) controller.get();
        activities.put(turned, controller);
        pump(300);
        return turned;
    }

    /** Plays the host until the condition holds, failing after 20 s. */
    protected void await(String what, Callable<Boolean> condition) {
        // The deadline is wall-clock time, not looper time. Each round plays one host step before
        // checking, so the condition sees whatever that step just delivered.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            hostStep();
            // An exception from the condition, such as reading a list that is still empty, counts
            // as not holding yet instead of failing the test.
            try {
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
            } catch (Exception ignored) {
                // Not there yet.
            }
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which is the only way out of the loop besides the
                // condition holding.
                fail("timed out waiting for " + what);
            }
            sleep();
        }
    }

    /** Plays the host for about this long. */
    protected void pump(long millis) {
        // Uses a do-while, so even pump(0) plays one host step. With about 20 ms of sleep per
        // round, pump(300) plays roughly 15 steps.
        long end = System.currentTimeMillis() + millis;
        do {
            hostStep();
            sleep();
        } while (System.currentTimeMillis() < end);
    }

    private static void sleep() {
        try {
            // The real sleep lets work on other threads, such as network replies, arrive between
            // steps. An interrupt is kept as the thread's flag instead of ending the loop.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Idles first so that queued main-thread work, broadcasts included, runs and may ask for more
     * services. It then drains every start request recorded since the last step.
     */
    private void hostStep() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller != null && shadowOf(controller.get()).isStoppedBySelf()) {
                // A service that stopped itself is gone; the system makes a new one.
                controller.destroy();
                controller = null;
            }
            if (controller == null) {
                try {
                    @SuppressWarnings("unchecked")
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                    // A new service is built with its first intent and created once; every
                    // request, the first included, then gets its own start command.
                    controller = Robolectric.buildService(type, intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, controller);
            }
            // Each request runs onStartCommand with flags 0 and the next id, so a service started
            // three times sees its ids in rising order.
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        // Idles again so that work posted by onStartCommand runs within this same step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls the stand-in service as another device would, and returns the reply's "d". */
    protected static JsonObject api(String method, Object... namesAndValues) {
        // namesAndValues alternate a name and its value: ("name", "ana", "share", 0) gives
        // {"name":"ana","share":0}. An odd count throws on the missing value.
        JsonObject body = new JsonObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            body.add((String) namesAndValues[i], new Gson().toJsonTree(namesAndValues[i + 1]));
        }
        try {
            // The method maps onto the service path, so "User/Create" becomes baseUrl +
            // "/api/v4_4/User.asmx/Create".
            HttpURLConnection connection = (HttpURLConnection) new URL(StandInApp.baseUrl() + "/api/v4_4/"
                    + method.replace("/", ".asmx/")).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // With setDoOutput on, writing the body makes the request a POST; the reply is read
            // only afterwards.
            connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
            try (InputStream in = connection.getInputStream()) {
                // Only the reply's "d" member is returned. An error status makes getInputStream
                // throw IOException, which surfaces as IllegalStateException.
                return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                        .getAsJsonObject().getAsJsonObject("d");
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Does the action and plays the host until the service has had one more call of the method; returns its body. */
    protected JsonObject expectCall(String method, Runnable action) {
        // The count is taken before the action, so a request made by an earlier step cannot
        // satisfy the wait.
        int before = server().requests(method).size();
        action.run();
        await(method, () -> server().requests(method).size() > before);
        List<JsonObject> bodies = server().requests(method);
        // Returns the last recorded body, which is the new call as long as no other call of this
        // method arrives meanwhile.
        return bodies.get(bodies.size() - 1);
    }

    /**
     * Counts the users made in this JVM; because it is static, names stay apart across the tests
     * of one run.
     */
    private static int users;

    /** A new registered user's session (UserName, UserId, Token); the password is "secret1". */
    protected static JsonObject newUser(String name) {
        // The counter plus up to four base-36 digits of nanoTime make repeated names unlikely:
        // "xavi" becomes "xavi1" followed by those digits. The email reuses the same string.
        String unique = name + (++users) + Long.toString(System.nanoTime() % 100000, 36);
        return api("User/Create", "name", unique, "password", "secret1", "email", unique + "@example.org",
                "deviceInfo", "", "anonymousUserId", "").getAsJsonObject("Value");
    }

    /** A yipi written by this session at this place, as the service returns it. */
    protected static JsonObject post(JsonObject session, String message, double lat, double lon) {
        // Sends the session's UserId and Token along with the message and place, and returns the
        // reply's Value.
        return api("Yipi/CreateYipi", "latitude", lat, "longitude", lon, "message", message, "userId", id(session),
                "token", session.get("Token").getAsString(), "share", 0, "photoBase64", "").getAsJsonObject("Value");
    }

    protected static String id(JsonObject session) {
        return session.get("UserId").getAsString();
    }

    /**
     * Logs the app in with this session, as a successful login leaves it. The install has first
     * registered anonymously, as the first start does.
     */
    protected void logIn(JsonObject session) {
        ProfileController profile = ProfileController.getInstance(app());
        // Registers anonymously only when no anonymous token is stored yet, then waits for it, so
        // a second logIn in the same test skips this step.
        if (!profile.hasAnonymousToken()) {
            profile.registerAsAnonymous();
            await("the anonymous registration", profile::hasAnonymousToken);
        }
        // The login is set directly from the session's name, id and token, without a login request
        // to the server.
        ProfileController.getInstance(app()).logIn(new UserSessionInfo(session.get("UserName").getAsString(),
                session.get("UserId").getAsString(), session.get("Token").getAsString(), false));
    }

    /** Taps the row of the list whose texts contain this text. */
    protected void tapRow(AdapterView<?> list, String text) {
        // Each row is built fresh by the adapter instead of taken from the screen, so rows out of
        // view are searched too. The first match is clicked, and then the host plays for 200 ms.
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            View row = list.getAdapter().getView(position, null, list);
            if (texts(row).contains(text)) {
                list.performItemClick(row, position, list.getAdapter().getItemId(position));
                pump(200);
                return;
            }
        }
        // When nothing matches, the failure lists every row's texts to show what was there.
        fail("no row shows " + text + " in " + rows(list));
    }

    /** The texts of every row of the list. */
    protected static List<List<String>> rows(AdapterView<?> list) {
        List<List<String>> rows = new ArrayList<>();
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            rows.add(texts(list.getAdapter().getView(position, null, list)));
        }
        return rows;
    }

    /** The system stops the service. */
    protected void stopService(Class<? extends Service> service) {
        // Throws NullPointerException if hostStep never started the service; once removed, the
        // next start request makes a new instance.
        services.remove(service.getName()).destroy();
        pump(300);
    }

    protected boolean started(Class<? extends Service> service) {
        // True from the first start request until stopService or the end of the test, even after
        // the service stopped itself.
        return services.containsKey(service.getName());
    }

    /** The notification with this id that the service has posted and not cancelled, or null. */
    protected Notification notification(Class<? extends Service> service, int id) {
        ServiceController<? extends Service> controller = services.get(service.getName());
        // Reads through the service's NotificationManager shadow; also null when the service was
        // never started.
        return controller == null ? null : shadowOf((NotificationManager) controller.get()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    protected UserSessionInfo session() {
        return ProfileController.getInstance(app()).getUserSessionInfo();
    }

    /**
     * Only checks that the key exists in the default preferences, whatever its value.
     */
    protected boolean pref(String key) {
        return PreferenceManager.getDefaultSharedPreferences(app()).contains(key);
    }

    /** The visible texts under this view, in screen order. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE hides its whole subtree. Empty texts are skipped, and the
        // walk is depth-first, so a parent's text comes before its children's.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * The app keeps singletons and cached fragments in static fields, which outlive the
     * Application that Robolectric makes for each test; a device would start a new process.
     * That process never gets the old one's answers, so requests still under way are cancelled:
     * an answer that comes later is dropped instead of reaching the next test.
     */
    @After
    public void newProcess() throws Exception {
        // Services are destroyed first, while the singletons they use still hold their values;
        // statics are cleared only at the end.
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        // The filter accepts every request, so nothing queued survives into the stop.
        App.getInstance().getRequestQueue().cancelAll(request -> true);
        App.getInstance().getRequestQueue().stop();
        // The image loader's singleton is destroyed so that it does not carry into the next test.
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().destroy();
        for (Class<?> type : appClasses()) {
            reset(type);
        }
    }

    private List<Class<?>> appClasses() throws Exception {
        List<Class<?>> types = new ArrayList<>();
        // Resolved against the working directory, so the tests must run from the directory that
        // holds target/classes.
        Path classes = Paths.get("target", "classes");
        for (String root : new String[]{"com/mibelor/app", "com/facebook"}) {
            try (Stream<Path> files = Files.walk(classes.resolve(root))) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    String name = classes.relativize(file).toString();
                    if (name.endsWith(".class")) {
                        // Loaded without initialization, so the scan runs no static initializers
                        // of classes the test never used. For example, com/mibelor/app/App$1.class
                        // becomes com.mibelor.app.App$1.
                        types.add(Class.forName(name.substring(0, name.length() - 6).replace(File.separatorChar, '.'),
                                false, getClass().getClassLoader()));
                    }
                }
            }
        }
        return types;
    }

    private static void reset(Class<?> type) throws IllegalAccessException {
        // Only static fields declared by the class itself are touched, and synthetic ones are
        // skipped.
        for (Field field : type.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (!Modifier.isStatic(modifiers) || field.isSynthetic()) {
                continue;
            }
            field.setAccessible(true);
            Class<?> kind = field.getType();
            // A non-null collection is emptied in place, even a final one, whose reference could
            // not be replaced.
            if (Collection.class.isAssignableFrom(kind) && field.get(null) != null) {
                ((Collection<?>) field.get(null)).clear();
            } else if (Modifier.isFinal(modifiers)) {
                // Other final statics, such as constants, keep their values.
                continue;
            } else if (kind == boolean.class) {
                // Booleans go back to false, while other primitives such as int counters keep
                // their values.
                field.setBoolean(null, false);
            } else if (!kind.isPrimitive() && kind != String.class && kind != Runnable.class
                    && kind != android.os.Handler.class) {
                // Every other reference becomes null, except fields typed String, Runnable or
                // Handler, which keep theirs.
                field.set(null, null);
            }
        }
    }
}
