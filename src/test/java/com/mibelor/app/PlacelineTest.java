/*
 * Exercises the placeline, the expandable list of yipis grouped under place headers: order and
 * refresh at the device's place, a second group after the location moves, paging through view
 * more, closing the global place, pinning a place by tapping the map, and turning coordinates into
 * place names. Rows are read as lists of row texts, and group bounds are found by the header texts
 * in those lists. Location moves go through fix and LocationController, and a failing lookup is
 * produced by pointing the HTTP proxy port at a closed socket.
 */
package com.mibelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ExpandableListView;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.mibelor.app.datatypes.Position;
import com.mibelor.app.location.LocationController;
import com.mibelor.app.location.SupportMapFragmentExtended;
import com.mibelor.app.placeline.PlacelineFragment;

import org.robolectric.fakes.RoboMenuItem;

import java.net.ServerSocket;
import java.util.ArrayList;

import org.junit.Test;

import java.util.List;

/** J17-J20: the placeline of the device's place, paging, the global place and pinning on the map. */
public class PlacelineTest extends AppHarness {

    private ExpandableListView placeline(Activity main) {
        return (ExpandableListView) main.findViewById(R.id.standard_yipis);
    }

    /**
     * Flattens every row's texts into one string for contains and indexOf checks.
     */
    private String all(Activity main) {
        return rows(placeline(main)).toString();
    }

    @Test
    public void thePlacelineListsTheYipisOfThePlaceNewestFirst() {
        JsonObject other = newUser("ana");
        post(other, "first at Sol", LAT, LON);
        post(other, "second at Sol", LAT, LON);
        Activity main = launch();
        await("the yipis", () -> all(main).contains("second at Sol"));
        String rows = all(main);
        assertTrue(rows, rows.contains("Puerta del Sol, 1, Madrid"));
        // Newer yipis come first, so the second one appears before the first.
        assertTrue(rows, rows.indexOf("second at Sol") < rows.indexOf("first at Sol"));
        assertTrue(rows, rows.contains(other.get("UserName").getAsString()));
        // A yipi added after loading appears only once the fragment's refresh is called.
        post(other, "third at Sol", LAT, LON);
        ((PlacelineFragment) main.getFragmentManager().findFragmentById(R.id.container)).onRefresh();
        await("the new yipi", () -> all(main).contains("third at Sol"));
    }

    @Test
    public void aSecondPlaceGetsAGroupOfItsOwn() {
        JsonObject other = newUser("dani");
        for (int i = 1; i <= 12; i++) {
            post(other, "sol yipi " + i, LAT, LON);
        }
        Activity main = launch();
        await("the Sol yipis", () -> all(main).contains("sol yipi 12"));
        // Moves the device to a second place; the pump lets the change reach the app before the
        // new yipi is posted there.
        fix(41.387015, 2.170047);
        pump(500);
        post(other, "hello Barcelona", 41.387015, 2.170047);
        ((PlacelineFragment) main.getFragmentManager().findFragmentById(R.id.container)).onRefresh();
        await("the Barcelona group", () -> all(main).contains("Placa de Catalunya, 4, Barcelona"));
        // Two groups: the new place and the earlier one.
        assertEquals(2, placeline(main).getExpandableListAdapter().getGroupCount());
        List<List<String>> rows = rows(placeline(main));
        // A header row holds only the place text, so it is found by an exact one-element list
        // match.
        int barcelona = rows.indexOf(List.of("Placa de Catalunya, 4, Barcelona"));
        int madrid = rows.indexOf(List.of("Puerta del Sol, 1, Madrid"));
        // Each group runs from its header to the next one.
        String inBarcelona = rows.subList(barcelona, madrid > barcelona ? madrid : rows.size()).toString();
        String inMadrid = rows.subList(madrid, barcelona > madrid ? barcelona : rows.size()).toString();
        assertTrue(inBarcelona, inBarcelona.contains("hello Barcelona") && !inBarcelona.contains("sol yipi"));
        // Twelve yipis are more than the first page holds, so the Madrid group ends in a View more
        // row.
        assertTrue(inMadrid, inMadrid.contains("sol yipi 12") && inMadrid.contains("View more"));
    }

    @Test
    public void viewMoreLoadsTheNextPage() {
        JsonObject other = newUser("bea");
        for (int i = 1; i <= 12; i++) {
            post(other, "yipi number " + i, LAT, LON);
        }
        Activity main = launch();
        await("the first page", () -> all(main).contains("yipi number 12"));
        // List toString joins with a comma, so searching with the comma after the 1 tells yipi
        // number 1 apart from 10, 11 and 12; it is absent before paging.
        assertFalse(all(main).contains("yipi number 1,"));
        tapRow(placeline(main), "View more");
        await("the next page", () -> all(main).contains("yipi number 1,"));
    }

    @Test
    public void theGlobalPlaceCanBeClosed() {
        JsonObject other = newUser("carla");
        api("Yipi/CreateGlobalYipi", "message", "hello world", "userId", id(other), "token",
                other.get("Token").getAsString(), "photoBase64", "");
        Activity main = launch();
        await("the global place", () -> all(main).contains("hello world"));
        String title = app().getString(R.string.title_yipi_global);
        List<List<String>> rows = rows(placeline(main));
        int groups = placeline(main).getExpandableListAdapter().getGroupCount();
        android.view.View header = null;
        // Looks for the global group's header by its title text; if several match, the last one is
        // kept.
        for (int g = 0; g < groups; g++) {
            android.view.View view = placeline(main).getExpandableListAdapter().getGroupView(g, true, null, placeline(main));
            if (texts(view).contains(title)) {
                header = view;
            }
        }
        // Closing the global place must remove its yipis while the device's place stays.
        header.findViewById(R.id.button_close).performClick();
        pump(300);
        // rows was read before the close, so this shows the Madrid group was there alongside the
        // global one.
        assertTrue(rows.toString(), rows.toString().contains("Puerta del Sol, 1, Madrid"));
        assertFalse(all(main).contains("hello world"));
        assertTrue(all(main).contains("Puerta del Sol, 1, Madrid"));
    }

    @Test
    public void aTapOnTheMapPinsThatPlace() {
        Activity main = launch();
        ListView drawer = (ListView) main.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        drawer.performItemClick(null, MainActivity.LOCATION, MainActivity.LOCATION);
        pump(300);
        SupportMapFragmentExtended map = (SupportMapFragmentExtended) main.getFragmentManager().findFragmentById(R.id.container);
        View view = map.getView();
        // The count before the tap lets the wait below see a new check call.
        int checks = server().requests("Yipi/Check").size();
        // 545 px east and 140 px south of Sol at zoom 16 is the Prado.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, view.getWidth() / 2f + 545, view.getHeight() / 2f + 140, 0));
        await("the check there", () -> server().requests("Yipi/Check").size() > checks);
        LocationController locations = LocationController.getInstance(app());
        // The tap locks the location to the tapped place, with a latitude within 0.0005 of
        // 40.4138.
        assertTrue(locations.isLocked());
        assertEquals(40.4138, locations.getLocation().getLatitude(), 0.0005);
        ImageView icon = (ImageView) drawer.getAdapter().getView(MainActivity.LOCATION, null, drawer).findViewById(R.id.drawer_image);
        // The drawer icon of the location entry switches to the pinned drawable.
        assertEquals(R.drawable.ic_drawer_pinned, org.robolectric.Shadows.shadowOf(icon.getDrawable()).getCreatedFromResId());

        drawer.performItemClick(null, MainActivity.PLACELINE, MainActivity.PLACELINE);
        await("the pinned placeline", () -> all(main).contains("Museo del Prado, Madrid"));
        // The device's own place is still listed next to the pinned one.
        assertTrue(all(main), all(main).contains("Puerta del Sol, 1, Madrid"));

        // Refresh on the map unlocks the location and returns to the device's latitude.
        map.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh));
        assertFalse(locations.isLocked());
        assertEquals(LAT, locations.getLocation().getLatitude(), 1e-6);
    }

    /**
     * getStringPosition answers through a callback that may come later, so the names are
     * collected, waited for, and the first one returned.
     */
    private String placeName(double lat, double lon) {
        List<Object> names = new ArrayList<>();
        LocationController.getStringPosition(new Position(lat, lon, app()), app(), names::add);
        await("the place name", () -> !names.isEmpty());
        return (String) names.get(0);
    }

    @Test
    public void placeNamesComeFromReverseGeocoding() throws Exception {
        launch();
        // Cleared so the assertion below reads the host of this lookup only.
        System.clearProperty("standin.https.last");
        assertEquals("Puerta del Sol, 1, Madrid", placeName(LAT, LON));
        assertEquals("the coordinates go over HTTPS", "maps.googleapis.com", System.getProperty("standin.https.last"));
        assertEquals("Museo del Prado, Madrid", placeName(40.41378, -3.69213));
        String proxyPort = System.getProperty("http.proxyPort");
        // Binding and then closing a socket on a free port gives a port with nothing listening, so
        // a lookup through that proxy fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", Integer.toString(closed.getLocalPort()));
        }
        try {
            // On failure the name is the cant_get_address text filled with the coordinates as
            // floats.
            assertEquals(app().getString(R.string.cant_get_address, 40.5f, -3.5f), placeName(40.5, -3.5));
        } finally {
            // The finally block puts the proxy port back so later lookups do not keep going to the
            // closed port.
            System.setProperty("http.proxyPort", proxyPort);
        }
    }
}
