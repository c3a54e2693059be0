/*
 * Checks the station rules against the station data file that the local test servers serve. The
 * file is parsed once per test with the app's own JSON reader. The tests cover the connector-type
 * filter against the map's marker colours, the distance text and age limit, and how stations are
 * loaded from the memory cache or saved files.
 */
package com.rentelix.android.elbil.domain;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.rentelix.android.elbil.Ladestasjon;
import com.rentelix.android.elbil.MyMapActivity;
import com.rentelix.android.elbil.WithStandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import stubserver.StubServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The station rules behind the nearest list, the map and the download. */
@RunWith(RobolectricTestRunner.class)
public class ControllerStationRulesTest extends WithStandIns {

    final Controller c = new Controller("Ladestasjon");

    /**
     * Parses the same data file the test servers serve, using the parser the app applies to a
     * downloaded dump, so the ids below exist.
     */
    private List<ChargerStation> allStations() throws Exception {
        try (Reader r = Files.newBufferedReader(Paths.get(StubServers.DATA_FILE))) {
            return c.json2responseStream(r);
        }
    }

    /**
     * Keeps list order, so the lists can be compared as ordered sequences.
     */
    private static List<String> ids(List<ChargerStation> list) {
        List<String> ids = new ArrayList<>();
        for (ChargerStation cs : list) {
            ids.add(cs.metadata.International_id);
        }
        return ids;
    }

    private static ChargerStation find(List<ChargerStation> list, String id) {
        // An id missing from the list makes indexOf return -1 and get throw, which fails the test.
        return list.get(ids(list).indexOf(id));
    }

    @Test
    public void filterListKeepsExactlyWhatTheMapColours() throws Exception {
        // Each key pairs with the filterList argument in the same position, so one combination
        // string drives both the preferences and the call.
        String[] keys = {"Schuko", "type2andSchuko", "CHAdeMO", "type2", "tesla", "others", "ComboPlusCHAdeMO", "CCSCombo"};
        List<ChargerStation> all = allStations();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        List<List<String>> kept = new ArrayList<>();
        // The first combination turns every type on, and only that pass checks the hues and
        // expects every station to be kept.
        for (String combo : new String[] {"11111111", "01101011", "00000100", "11001100"}) {
            boolean[] s = new boolean[8];
            SharedPreferences.Editor editor = prefs.edit();
            for (int i = 0; i < 8; i++) {
                s[i] = combo.charAt(i) == '1';
                editor.putBoolean(keys[i], s[i]);
            }
            // commit writes synchronously, so the activity built next reads this combination.
            editor.commit();
            MyMapActivity map = Robolectric.buildActivity(MyMapActivity.class).create().get();
            List<ChargerStation> filtered = c.filterList(all, s[0], s[1], s[2], s[3], s[4], s[5], s[6], s[7]);
            for (ChargerStation cs : all) {
                // The rule under test: a station is kept by filterList exactly when the map gives
                // it a marker colour.
                assertEquals(combo + " " + cs.metadata.International_id,
                        map.getMarkerColor(cs) != null, filtered.contains(cs));
            }
            if (kept.isEmpty()) {
                assertEquals(210f, map.getMarkerColor(find(all, "NOR_00012")).getHue(), 0f); // Schuko
                assertEquals(60f, map.getMarkerColor(find(all, "NOR_00058")).getHue(), 0f);  // Type2
                assertEquals(0f, map.getMarkerColor(find(all, "NOR_00045")).getHue(), 0f);   // others
            }
            kept.add(ids(filtered));
        }
        assertEquals(all.size(), kept.get(0).size());
        // Schuko hidden: Aker Brygge falls to its Type2+Schuko, Ås (Schuko only) goes; others hidden.
        assertTrue(kept.get(1).contains("NOR_00012"));
        assertFalse(kept.get(1).contains("NOR_00084"));
        assertFalse(kept.get(1).contains("NOR_00045"));
        // Only others: stations without any known type.
        assertEquals(Arrays.asList("NOR_00045", "DAN_00011"), kept.get(2));
        // A station with no metadata is dropped even with every type on, and a null list comes
        // back as null.
        assertTrue(c.filterList(Arrays.asList(new ChargerStation()), true, true, true, true, true, true, true, true).isEmpty());
        assertNull(c.filterList(null, true, true, true, true, true, true, true, true));
    }

    @Test
    public void distanceTextAndAgeLimit() {
        // A negative distance gives an empty text, and anything under 1000 is shown as whole
        // metres.
        assertEquals("", Controller.createDistanceText(-1));
        assertEquals("999 m", Controller.createDistanceText(999));
        assertEquals("1,0 km", Controller.createDistanceText(1000));
        // From 1000 up the text uses km with one decimal and a comma, rounding half up: 1550 is
        // 1.55, shown as 1,6.
        assertEquals("1,6 km", Controller.createDistanceText(1550));
        assertEquals("9,9 km", Controller.createDistanceText(9949));
        // 9950 rounds to 10.0 and so switches to whole km; 12500 rounds half up to 13.
        assertEquals("10 km", Controller.createDistanceText(9950));
        assertEquals("13 km", Controller.createDistanceText(12500));

        long days14 = 14 * 24 * 3600 * 1000L;
        // The one-minute margin on each side of exactly 14 days keeps the check from depending on
        // how long the test runs.
        assertFalse(c.longerThan(new Date(System.currentTimeMillis() - days14 + 60000), 14));
        assertTrue(c.longerThan(new Date(System.currentTimeMillis() - days14 - 60000), 14));
    }

    @Test
    public void loadFromCacheOrFilePrefersMemoryAndCachesWhatItReads() throws Exception {
        Ladestasjon app = (Ladestasjon) RuntimeEnvironment.getApplication();
        // With neither a cache nor saved files the result is an empty list, not null.
        assertTrue(c.loadFromCacheOrFile(app).isEmpty());

        List<ChargerStation> all = allStations();
        assertTrue(c.saveList(all.subList(0, 2), app, "NOR"));
        // NOR has both a saved file and a different memory cache entry, while SWE exists only on
        // file.
        app.setChargerStationCache("NOR", new ArrayList<>(all.subList(2, 3)));
        assertTrue(c.saveList(all.subList(11, 13), app, "SWE"));

        // The memory cache wins for NOR (NOR_00027, not the two saved stations), SWE comes from
        // its file, and NOR comes before SWE.
        assertEquals(Arrays.asList("NOR_00027", "SWE_00003", "SWE_00017"), ids(c.loadFromCacheOrFile(app)));
        // A country read from file is put into the memory cache.
        assertEquals(Arrays.asList("SWE_00003", "SWE_00017"), ids(app.getChargerStationCache("SWE")));
    }
}
