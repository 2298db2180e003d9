package com.mibelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.mibelor.app.checker.CheckerService;
import com.mibelor.app.datatypes.AnonymousData_;
import com.mibelor.app.datatypes.SavedUserData_;
import com.mibelor.app.friends.FriendsTabFragment;
import com.mibelor.app.location.LocationService;
import com.mibelor.app.location.SupportMapFragmentExtended;
import com.mibelor.app.placeline.PlacelineFragment;
import com.mibelor.app.profile.LoginFragment;
import com.mibelor.app.routes.RouteFragment;
import com.mibelor.app.settings.SettingsActivity;
import com.mibelor.app.superyipis.SuperYipisService;
import com.mibelor.app.superyipis.SuperYipisTabsFragment;
import com.mibelor.app.yipers.NearYipersFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** J1-J4: the start, the anonymous session, the drawer and the location check. */
public class StartTest extends AppHarness {

    /**
     * The section is whatever fragment currently fills R.id.container; the drawer and launch
     * extras replace it.
     */
    private static Fragment section(Activity main) {
        return main.getFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void startStartsTheServicesAndShowsThePlaceline() {
        Activity main = launch();
        // Rows in the placeline list show that the first server round trip has finished, so the
        // later assertions do not race it.
        await("the placeline", () -> ((ExpandableListView) main.findViewById(R.id.standard_yipis)).getCount() > 0);
        assertTrue(section(main) instanceof PlacelineFragment);
        assertTrue(started(LocationService.class));
        assertTrue(started(SuperYipisService.class));
        assertTrue(started(CheckerService.class));
    }

    @Test
    public void aFreshInstallRegistersAnonymouslyOnlyOnce() {
        launch();
        // The stored user name turning to "Anonymous" marks the end of the first registration; the
        // saved user must carry the same id.
        await("the anonymous session", () -> "Anonymous".equals(new AnonymousData_(app()).userName().get()));
        AnonymousData_ anonymous = new AnonymousData_(app());
        SavedUserData_ saved = new SavedUserData_(app());
        assertEquals(anonymous.userId().get(), saved.userId().get());
        assertFalse(anonymous.token().get().isEmpty());
        // The count is taken after the first launch, so the second launch and a one-second pump
        // must add no CreateAnonymous request.
        int registrations = server().requests("User/CreateAnonymous").size();

        launch();
        pump(1000);
        assertEquals(registrations, server().requests("User/CreateAnonymous").size());
        assertEquals(anonymous.userId().get(), session().getUserId());
    }

    @Test
    public void theDrawerShowsEachSection() {
        Activity main = launch();
        ListView drawer = (ListView) main.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        Class<?>[] sections = {LoginFragment.class, PlacelineFragment.class, SupportMapFragmentExtended.class,
                FriendsTabFragment.class, NearYipersFragment.class, SuperYipisTabsFragment.class, RouteFragment.class};
        // Drawer positions 0 to 6 map, in order, to the fragment classes in sections; each click
        // gets 200 ms to replace the container.
        for (int position = 0; position < sections.length; position++) {
            drawer.performItemClick(drawer.getChildAt(position), position, position);
            pump(200);
            assertEquals(sections[position], section(main).getClass());
        }
        for (String type : new String[]{"settings", "info"}) {
            // Position 7 opens settings and 8 opens info; both start SettingsActivity and differ
            // only in the type extra.
            int position = "settings".equals(type) ? 7 : 8;
            drawer.performItemClick(drawer.getChildAt(position), position, position);
            pump(100);
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(type, started.getStringExtra("type"));
        }
    }

    @Test
    public void launchExtrasSelectTheirSection() {
        Intent intent = new Intent(app(), MainActivity.class).putExtra("gotologin", true);
        // gotologin picks the login section and gotomap the map, each on its own launch.
        Activity main = launch(intent);
        assertTrue(section(main) instanceof LoginFragment);
        Activity again = launch(new Intent(app(), MainActivity.class).putExtra("gotomap", true));
        assertTrue(section(again) instanceof SupportMapFragmentExtended);
    }

    @Test
    public void launchExtrasAreActedOnOnce() {
        // Coordinates open the map once; a later intent for the placeline is not sent back to it.
        MainActivity main = (MainActivity) launch();
        // The location section is selected first, so a map shown after the next reopening comes
        // from the coordinates extra.
        main.selectItem(MainActivity.LOCATION);
        pump(300);
        reopen(main, new Intent(app(), MainActivity.class).putExtra("gotomapwithcoords", new LatLng(40.42, -3.7)));
        assertTrue(section(main) instanceof SupportMapFragmentExtended);
        reopen(main, new Intent(app(), MainActivity.class).putExtra("notification", true));
        ListView drawer = (ListView) main.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // The notification extra brings the placeline back; the coordinates extra is not applied a
        // second time.
        assertEquals(MainActivity.PLACELINE, drawer.getCheckedItemPosition());

        // The routes extra is not acted on again at every return to the app.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("routes", true).commit();
        reopen(main, new Intent(app(), MainActivity.class).putExtra("gotoroutes", true));
        // With the routes preference set, gotoroutes checks the routes item.
        assertEquals(MainActivity.ROUTES, drawer.getCheckedItemPosition());
        main.selectItem(MainActivity.PLACELINE);
        pump(300);
        leave(main);
        // The app was in the background (the reopenings above paused the screen without stopping
        // it), so coming back reloads the placeline.
        expectCall("Yipi/Read", () -> comeBack(main));
        // After leaving and coming back, the placeline stays checked: the gotoroutes intent last
        // delivered is not applied again.
        assertEquals(MainActivity.PLACELINE, drawer.getCheckedItemPosition());
    }

    @Test
    public void withLocationOffTheDialogLeadsToTheLocationSettings() {
        // The false second argument gives a launch that shows the location dialog checked below.
        Activity main = launch(new Intent(app(), MainActivity.class), false);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog cannot be cancelled, so its button is the only way on.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump(100);
        // The positive button must start the system location-source settings screen.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }
}
