/*
 * Exercises StationActivity and StationDetailActivity by building them from intents that carry a
 * ChargerStation under the "chargerstation" extra. The stations come from the shared Controller,
 * either from the nearest-stations search around a fixed point or from the dump by id. Some are
 * altered before opening so that a refresh shows up as the field changing back. The tests cover
 * the shown fields, the once-per-session pro dialog, refresh by id, the favourite toggle in the
 * menu, the navigate and details buttons, and a station with an empty connector set.
 */
package com.rentelix.android.elbil;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rentelix.android.elbil.domain.ChargerStation;
import com.rentelix.android.elbil.domain.Connector;
import com.rentelix.android.elbil.domain.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import host.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The station page and its details page. */
@RunWith(RobolectricTestRunner.class)
public class StationActivityTest extends WithStandIns.WithFirebase {

    /**
     * One Controller serves every test in the class, for station lookups and for the favourite
     * checks.
     */
    final Controller c = new Controller("test");

    /**
     * Returns the station with the given international id among the nearest stations around 59.91,
     * 10.75; an id that is not found fails the test with the id as its message.
     */
    private ChargerStation near(String id) throws Exception {
        for (ChargerStation cs : c.getNearestChargerStations(59.91, 10.75, "5000", "10")) {
            if (cs.metadata.International_id.equals(id)) return cs;
        }
        throw new AssertionError(id);
    }

    /**
     * Only the extra is set on the intent, and setup takes the activity through create, start and
     * resume.
     */
    private static StationActivity open(ChargerStation cs) {
        Intent intent = new Intent().putExtra("chargerstation", cs);
        return Robolectric.buildActivity(StationActivity.class, intent).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Finds views by the text of a string resource and clicks the first one; it throws if no view
     * shows that text.
     */
    private static void click(Activity a, int textId) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, a.getString(textId), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    @Test
    public void showsStationFieldsAndOnlyTheSecondPageGetsTheProDialog() throws Exception {
        ChargerStation cs = near("NOR_00003");
        StationActivity a = open(cs);
        assertEquals("Bjørvika Parkeringshus", text(a, R.id.stationName));
        assertEquals("Dronning Eufemias gate 16", text(a, R.id.stationAddress));
        assertEquals("0191 Oslo", text(a, R.id.stationZip));
        assertEquals("Eies av Bjørvika Parkering", text(a, R.id.stationOwner));
        assertEquals("Tlf. 22 00 11 22\npost@bjorvika-parkering.no", text(a, R.id.stationContact));
        assertEquals("2 av 4 ledige", text(a, R.id.stationStatusButton));
        // The distance is shown in metres, taken from the value the nearest-stations search set.
        assertEquals(cs.metadata.distance + " m", text(a, R.id.actStationDistance));
        ImageView picture = a.findViewById(R.id.imgStationTop);
        // The picture arrives later, so the test waits until the ImageView holds a bitmap before
        // checking that everything has settled.
        assertTrue("no picture", Device.idleUntil(() -> picture.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) picture.getDrawable()).getBitmap() != null, 20000));
        assertTrue(Device.settled());
        assertNull(Device.shownAlert());

        // Second page of the session: not real-time, so only the number of points; image "Kommer" hidden.
        StationActivity b = open(near("NOR_00045"));
        assertEquals("2 ladepunkter", text(b, R.id.stationStatusButton));
        assertEquals(View.GONE, b.findViewById(R.id.imgStationTop).getVisibility());
        // This alert on the second page, together with no alert on the first page, shows that the
        // limit applies once per session.
        assertEquals(b.getString(R.string.justOncePerSession),
                shadowOf(Device.shownAlert()).getMessage().toString());
    }

    @Test
    public void withoutDistanceTheStationIsRefreshedById() throws Exception {
        // A dump station carries no distance, so this page refreshes by id; the owner changing
        // back from "Gammel eier" proves the refresh replaced the data.
        ChargerStation cs = c.getChargerStationDump("NOR_00003");
        cs.metadata.Owned_by = "Gammel eier";
        StationActivity a = open(cs);
        // With no distance, the distance field is empty.
        assertEquals("", text(a, R.id.actStationDistance));
        assertTrue(Device.idleUntil(Device::settled, 20000));
        assertEquals("Eies av Bjørvika Parkering", text(a, R.id.stationOwner));
        assertEquals("2 av 4 ledige", text(a, R.id.stationStatusButton));

        // Unknown to the API: the data stays and the no-data toast shows.
        ChargerStation gone = c.getChargerStationDump("NOR_00003");
        gone.metadata.International_id = "NOR_99999";
        StationActivity b = open(gone);
        assertTrue(Device.idleUntil(Device::settled, 20000));
        // Showing "4 ladepunkter" instead of the live "2 av 4 ledige" means the page kept the dump
        // data after the unknown id failed.
        assertEquals("4 ladepunkter", text(b, R.id.stationStatusButton));
        assertEquals(b.getString(R.string.noDataFromServer), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuRefreshesAndTogglesTheFavourite() throws Exception {
        ChargerStation cs = near("NOR_00003");
        cs.metadata.Owned_by = "Gammel eier";
        StationActivity a = open(cs);
        assertEquals("Eies av Gammel eier", text(a, R.id.stationOwner));
        shadowOf(a).clickMenuItem(R.id.refresh_station);
        // The refresh shows a dialog right away, before the looper has run the request.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Device.idleUntil(Device::settled, 20000));
        assertEquals("Eies av Bjørvika Parkering", text(a, R.id.stationOwner));

        // The first tap saves the favourite; the second tap finds it already saved and asks
        // through an alert, whose positive button removes it.
        shadowOf(a).clickMenuItem(R.id.favorite_station);
        assertEquals(a.getString(R.string.favoriteSaved), ShadowToast.getTextOfLatestToast());
        assertTrue(c.isFavorite(a, cs));
        shadowOf(a).clickMenuItem(R.id.favorite_station);
        assertEquals(a.getString(R.string.alreadyFavorite), shadowOf(Device.shownAlert()).getMessage().toString());
        // The count is still 1 after the second tap, so the duplicate was not added.
        assertEquals(1, c.getFavoriteChargerStations(a).size());
        Device.shownAlert().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.favoriteRemoved), ShadowToast.getTextOfLatestToast());
        assertFalse(c.isFavorite(a, cs));
    }

    @Test
    public void navigateAndDetailsButtonsStartTheirScreens() throws Exception {
        StationActivity a = open(near("NOR_00003"));
        click(a, R.string.navigate);
        Intent nav = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, nav.getAction());
        // The destination is the station's lat,lng, and the intent is bound to the Google Maps
        // package.
        assertEquals("http://maps.google.com/maps?daddr=59.9075,10.759", nav.getDataString());
        assertEquals("com.google.android.apps.maps", nav.getComponent().getPackageName());

        click(a, R.string.details);
        // Details are started for a result, so the intent is read from the for-result queue.
        Intent details = shadowOf(a).getNextStartedActivityForResult().intent;
        StationDetailActivity d = Robolectric.buildActivity(StationDetailActivity.class, details).setup().get();
        assertEquals("Bjørvika Parkeringshus", d.getTitle().toString());
        ListView lv = d.findViewById(R.id.detailListView);
        // The station has 4 connector rows, and row 3 is the one inspected.
        assertEquals(4, lv.getAdapter().getCount());
        View row = lv.getAdapter().getView(3, null, lv);
        assertEquals("Connector CHAdeMO", text(row, R.id.connector));
        assertEquals("Connector status Ledig", text(row, R.id.connectorStatus));
        assertTrue(text(row, R.id.timeStamp).startsWith("Updated "));
        // A connector without a time limit hides that field.
        assertEquals(View.GONE, row.findViewById(R.id.timeLimit).getVisibility());
    }

    /**
     * Overload for list rows that also asserts the field is visible, so a hidden field fails
     * instead of returning its text.
     */
    private static String text(View row, int id) {
        TextView tv = row.findViewById(id);
        assertEquals(View.VISIBLE, tv.getVisibility());
        return tv.getText().toString();
    }

    @Test
    public void stationWithoutConnectorsShowsNoRowsAndNoToast() throws Exception {
        ChargerStation cs = c.getChargerStationDump("NOR_00012");
        // An empty Connector replaces the dump's connectors, which gives zero detail rows.
        cs.attributes.connectors = new Connector();
        Intent intent = new Intent().putExtra("chargerstation", cs);
        StationDetailActivity d = Robolectric.buildActivity(StationDetailActivity.class, intent).setup().get();
        assertEquals(0, ((ListView) d.findViewById(R.id.detailListView)).getAdapter().getCount());
        // An empty connector list must not raise any toast.
        assertNull(ShadowToast.getLatestToast());
    }
}
