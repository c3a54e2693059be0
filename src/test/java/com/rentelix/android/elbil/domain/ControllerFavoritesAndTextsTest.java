/*
 * Tests the Controller's favourite-station store, the pro check, station status texts, entity and
 * tag cleanup, and the date parsing and formatting under Robolectric. Each test works on its own
 * Robolectric application, so the favourites list starts empty every time. Stations are built with
 * only an id and a name, and that is enough for the favourite rules. The last test changes the
 * JVM-wide time zone and locale, and it restores both afterwards.
 */
package com.rentelix.android.elbil.domain;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.rentelix.android.ISO8601DateParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.ParseException;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The rules of the station page and the favourites: favourites, pro check, station texts, entity decoding, dates. */
@RunWith(RobolectricTestRunner.class)
public class ControllerFavoritesAndTextsTest {

    final Application app = RuntimeEnvironment.getApplication();
    final Controller c = new Controller("test");

    /**
     * Builds a station with only its metadata set; the favourite methods match on
     * International_id, so the name is free to differ between calls.
     */
    static ChargerStation station(String id, String name) {
        ChargerStation cs = new ChargerStation();
        cs.metadata = new MetaData();
        cs.metadata.International_id = id;
        cs.metadata.name = name;
        return cs;
    }

    @Test
    public void favouritesAreStoredByInternationalId() {
        // With nothing stored the getter returns null rather than an empty list, and the end of
        // the test expects null again.
        assertNull(c.getFavoriteChargerStations(app));
        assertTrue(c.addFavoriteChargerStation(app, station("NOR_1", "Old")));
        // Adding the same id a second time still returns true but does not add a row: after three
        // adds there are two entries, and the NOR_1 entry carries the newer name.
        assertTrue(c.addFavoriteChargerStation(app, station("NOR_1", "New")));
        assertTrue(c.addFavoriteChargerStation(app, station("NOR_2", "Two")));
        assertEquals(2, c.getFavoriteChargerStations(app).size());
        assertEquals("New", c.getFavoriteChargerStations(app).get(0).metadata.name);
        // The membership check compares ids only, so a different name still counts and an unknown
        // id does not.
        assertTrue(c.isFavorite(app, station("NOR_2", "other name")));
        assertFalse(c.isFavorite(app, station("NOR_3", "Two")));

        assertTrue(c.removeFavoriteChargerStation(app, station("NOR_1", null)));
        // A second remove of an id that is already gone returns false, so callers can tell whether
        // anything changed.
        assertFalse(c.removeFavoriteChargerStation(app, station("NOR_1", null)));
        assertTrue(c.removeFavoriteChargerStation(app, station("NOR_2", null)));
        assertNull(c.getFavoriteChargerStations(app));
        assertFalse(c.isFavorite(app, station("NOR_2", null)));
    }

    @Test
    public void proOnlyWithThePaidPackageInstalled() {
        // Only an installed package with exactly the ".full" name turns pro on; a package with the
        // base name is ignored.
        assertFalse(Controller.isPro(app));
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.android.elbil";
        shadowOf(app.getPackageManager()).installPackage(other);
        assertFalse(Controller.isPro(app));
        PackageInfo pro = new PackageInfo();
        pro.packageName = "com.example.android.elbil.full";
        shadowOf(app.getPackageManager()).installPackage(pro);
        assertTrue(Controller.isPro(app));
    }

    @Test
    public void stationTextIsFreshOnlyForRealTimeWithDistance() {
        // The counts "free of total" are shown only when both flags are true. Here (true, true, 2,
        // 4) gives "2 av 4 ledige", and clearing either flag falls back to the total alone: "4
        // ladepunkter".
        assertEquals("2 av 4 ledige", Controller.createStationText(true, true, 2, 4, app));
        assertEquals("4 ladepunkter", Controller.createStationText(false, true, 2, 4, app));
        assertEquals("4 ladepunkter", Controller.createStationText(true, false, 2, 4, app));
    }

    @Test
    public void entitiesAndTagsAreDecoded() {
        assertEquals("Bjørvika & Å æ", Tools.htmlDecode("Bj&oslash;rvika &amp; &Aring; &aelig;"));
        assertEquals("åå", Tools.htmlDecode("&#229;&#xE5;"));
        // Unknown named entities, malformed hex references and a bare ampersand pass through
        // unchanged rather than failing.
        assertEquals("a & b &foo; &#xZZ;", Tools.htmlDecode("a & b &foo; &#xZZ;"));
        assertNull(Tools.htmlDecode(null));

        // cleanText trims the text, turns br tags in any case or self-closing form into newlines,
        // drops other tags and decodes entities.
        assertEquals("Tlf. 22\npost\nx fet ø", Controller.cleanText(" Tlf. 22<br>post<BR />x <b>fet</b> &oslash; "));
        // Tags are stripped before entities are decoded, so an encoded tag survives as literal
        // text.
        assertEquals("<b>", Controller.cleanText("&lt;b&gt;"));
        // Unlike htmlDecode, cleanText maps null to an empty string.
        assertEquals("", Controller.cleanText(null));
    }

    @Test
    public void isoDatesParseAllZoneFormsAndRejectBadText() throws Exception {
        long utc = 1399890093000L; // 2014-05-12T10:21:33Z
        assertEquals(utc, ISO8601DateParser.parse("2014-05-12T10:21:33Z").getTime());
        // A timestamp without a zone is read as UTC, so it matches the Z form.
        assertEquals(utc, ISO8601DateParser.parse("2014-05-12T10:21:33").getTime());
        // Offsets are subtracted: 12:21:33 at +02:00 is 10:21:33Z. In the same way
        // 11:21:33.250+0100 is utc + 250 ms, and 05:21:33-05 adds five hours.
        assertEquals(utc, ISO8601DateParser.parse("2014-05-12T12:21:33+02:00").getTime());
        assertEquals(utc + 250, ISO8601DateParser.parse("2014-05-12T11:21:33.250+0100").getTime());
        assertEquals(utc, ISO8601DateParser.parse("2014-05-12T05:21:33-05").getTime());
        // Every bad input, including null and impossible dates or offsets, must raise
        // ParseException and nothing else.
        for (String bad : new String[] {"12.05.2014 10:21", "2014-02-30T10:00:00Z", "2014-05-12T10:21:33+25:00", null}) {
            try {
                ISO8601DateParser.parse(bad);
                fail(bad);
            } catch (ParseException expected) {
                // expected
            }
        }
    }

    @Test
    public void connectorTimeStampIsShownInLocalTime() {
        // The default zone and locale are JVM-wide, so they are saved here and restored in finally
        // to keep them from leaking into later tests.
        TimeZone zone = TimeZone.getDefault();
        Locale locale = Locale.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Oslo"));
            Locale.setDefault(Locale.ENGLISH);
            Station s = new Station();
            s.timeStamp = new Attribute();
            s.timeStamp.attrval = "2016-03-01T11:03:05GMT+00:00";
            // 11:03:05 GMT falls in winter time in Europe/Oslo (UTC+1), so the page shows 12:03 in
            // English day and month names.
            assertEquals("Updated <b>Tue 1 Mar 2016, 12:03</b>", s.getTimeStampNice());
            s.timeStamp.attrval = "01.03.2016";
            // Text that is not in the timestamp form yields null instead of an exception.
            assertNull(s.getTimeStampNice());
        } finally {
            TimeZone.setDefault(zone);
            Locale.setDefault(locale);
        }
    }
}
