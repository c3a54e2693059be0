/*
 * Tests the map screen reached from drawer row 1, once with no saved station data and once with a
 * saved NOR dump. openMapFromDrawer drives the whole path: it launches the main screen, clicks the
 * row, takes the started intent and builds MyMapActivity from it while MapView.readyDelayMillis is
 * raised, then waits until googleMap is set. The first test checks the download offer and the
 * menu. The second checks marker hues filtered by charger-type preferences, the info-window intent
 * and the two-tap route intent.
 */
package com.rentelix.android.elbil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.rentelix.android.elbil.domain.ChargerStation;
import com.rentelix.android.elbil.domain.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

import host.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map, started from drawer row 1. */
@RunWith(RobolectricTestRunner.class)
public class MyMapActivityTest extends WithStandIns {

    /**
     * Shared by both tests, so a caller can save data and preferences first; the map activity is
     * built only inside this method.
     */
    private static MyMapActivity openMapFromDrawer() throws Exception {
        Device.prepare(59.9127, 10.7461, null);
        Activity main = Device.launch();
        assertTrue(Device.idleUntil(Device::settled, 20000));
        ListView drawer = main.findViewById(R.id.left_drawer);
        // Position 1 with id 1 picks the map row, which starts an activity instead of swapping the
        // fragment, so the next started intent is what gets checked.
        drawer.performItemClick(null, 1, 1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MyMapActivity.class.getName(), intent.getComponent().getClassName());
        // The map comes later than the stations file is read.
        MapView.readyDelayMillis = 500;
        try {
            MyMapActivity map = Robolectric.buildActivity(MyMapActivity.class, intent).setup().get();
            // The wait needs googleMap as well as settled, because the map-ready callback comes
            // after the delay set above.
            assertTrue(Device.idleUntil(() -> map.googleMap != null && Device.settled(), 20000));
            return map;
        } finally {
            // readyDelayMillis is a static field, so it is reset in finally even when the wait
            // fails, which keeps later tests at zero delay.
            MapView.readyDelayMillis = 0;
        }
    }

    /**
     * Each call takes one queued intent off the shadow, so repeated calls see successive starts.
     */
    private static String startedClass(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void nothingDownloadedOffersTheDownloadAndTheMenuWorks() throws Exception {
        MyMapActivity map = openMapFromDrawer();
        // No stations have been saved in this test, so the map holds no markers.
        assertTrue(map.googleMap.getMarkers().isEmpty());
        AlertDialog alert = Device.shownAlert();
        assertEquals(map.getString(R.string.downloadDataDesc), shadowOf(alert).getMessage().toString());
        // The neutral button of the download alert starts DownloadActivity and finishes the map,
        // which the next two assertions check.
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(DownloadActivity.class.getName(), startedClass(map));
        assertTrue(map.isFinishing());

        // Menu items can still be clicked on the finishing activity: the info item shows the map
        // info alert, and refresh2 starts DownloadActivity again.
        shadowOf(map).clickMenuItem(R.id.mymapinfo);
        assertEquals(map.getString(R.string.mapInfo), shadowOf(Device.shownAlert()).getMessage().toString());
        shadowOf(map).clickMenuItem(R.id.refresh2);
        assertEquals(DownloadActivity.class.getName(), startedClass(map));
    }

    @Test
    public void savedStationsAreColouredMarkersOpeningStationsAndGuidingRoutes() throws Exception {
        Ladestasjon app = (Ladestasjon) RuntimeEnvironment.getApplication();
        Controller c = new Controller("Ladestasjon");
        // Reads the NOR dump stream, turns it into a response stream and saves it for the app, so
        // the map has stations to place; saveList must report success.
        assertTrue(c.saveList(c.json2responseStream(c.getDataDumpStream("NOR")), app, "NOR"));
        // Turning off Schuko, type2 and others hides the stations whose only connector types are
        // among these; commit writes synchronously before the map starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("Schuko", false)
                .putBoolean("type2", false).putBoolean("others", false).commit();
        MyMapActivity map = openMapFromDrawer();

        // Markers are indexed by title so that each expected station can be looked up by name.
        Map<String, Marker> markers = new HashMap<>();
        for (Marker m : map.googleMap.getMarkers()) {
            markers.put(m.getTitle(), m);
        }
        // First shown type in getMarkerColor's order; Ås (Schuko only) and Grünerløkka (others) are hidden.
        Object[] expected = {"Bjørvika Parkeringshus", 300f, "Aker Brygge Garasje", 30f,
                "Majorstuen Hurtiglader", 270f, "Lysaker Brygge", 180f, "Lillestrøm Stasjon", 300f,
                "Drammen Bytorget", 30f, "Bergen Bystasjon", 120f, "Trondheim Torvet", 300f, "Tromsø Sentrum", 30f};
        // Nine name and hue pairs make 18 entries, so exactly 9 markers must be shown; the key set
        // serves as the failure message.
        assertEquals(markers.keySet().toString(), expected.length / 2, markers.size());
        for (int i = 0; i < expected.length; i += 2) {
            // Each marker's icon hue must equal the float paired with its name in expected.
            assertEquals((String) expected[i], expected[i + 1], markers.get(expected[i]).getIcon().getHue());
        }

        // Clicking an info window opens StationActivity with the station as the serializable
        // "chargerstation" extra.
        map.googleMap.clickInfoWindow(markers.get("Majorstuen Hurtiglader"));
        Intent station = shadowOf(map).getNextStartedActivity();
        assertEquals(StationActivity.class.getName(), station.getComponent().getClassName());
        assertEquals("NOR_00027",
                ((ChargerStation) station.getSerializableExtra("chargerstation")).metadata.International_id);

        // The toggle switches to route mode, and the guide text then asks the user to choose a
        // start charger.
        map.findViewById(R.id.toggleModeButton).performClick();
        assertEquals(map.getString(R.string.choseStartCharger),
                ((TextView) map.findViewById(R.id.navGuide)).getText().toString());
        // The first marker tap picks the start and the second picks the destination; the second
        // tap starts a VIEW intent whose saddr and daddr carry the two stations as lat,lng.
        map.googleMap.clickMarker(markers.get("Bjørvika Parkeringshus"));
        map.googleMap.clickMarker(markers.get("Bergen Bystasjon"));
        Intent nav = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, nav.getAction());
        Uri uri = nav.getData();
        assertEquals("59.9075,10.759", uri.getQueryParameter("saddr"));
        assertEquals("60.389,5.333", uri.getQueryParameter("daddr"));
    }
}
