/*
 * Tests the live status list that opens from drawer row 8. Its rows come from the stream server's
 * initial snapshot and later status updates, and they are named from the downloaded NOR stations
 * when these exist. The helpers find rows by their shown name, read a row's status text, tap a row
 * to catch the station page it starts, and count the adapter's rows. The tests also cover the
 * download dialog when NOR data is missing, and that a replaced fragment stops taking bus
 * messages.
 */
package com.rentelix.android.elbil.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rentelix.android.elbil.DownloadActivity;
import com.rentelix.android.elbil.Ladestasjon;
import com.rentelix.android.elbil.R;
import com.rentelix.android.elbil.StationActivity;
import com.rentelix.android.elbil.WithStandIns;
import com.rentelix.android.elbil.domain.ChargerStation;
import com.rentelix.android.elbil.domain.Controller;
import com.rentelix.android.elbil.websocket.init.StreamResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.Reader;
import java.util.ArrayList;

import host.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Live status, opened from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class RealtimeFragmentTest extends WithStandIns {

    static Activity openLiveStatus() throws Exception {
        Device.prepare(59.9127, 10.7461, null);
        Activity activity = Device.launch();
        assertTrue("start did not settle", Device.idleUntil(Device::settled, 20000));
        ListView drawer = activity.findViewById(R.id.left_drawer);
        // Row 8 is clicked with a view taken from the drawer's adapter, so the click has a real
        // row view to pass.
        drawer.performItemClick(drawer.getAdapter().getView(8, null, drawer), 8, 8);
        return activity;
    }

    /** The shown row with that name, or null. */
    static View rowView(Activity activity, String name) {
        // Only rows that are laid out as children are searched, so a row scrolled out of view also
        // gives null.
        ListView list = activity.findViewById(R.id.cardListViewFavorite);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (((TextView) v.findViewById(R.id.favoriteStationName)).getText().toString().equals(name)) {
                return v;
            }
        }
        return null;
    }

    /** "name status" of the shown row with that name, or null. */
    static String row(Activity activity, String name) {
        View v = rowView(activity, name);
        // Joins the name and the status text with one space, such as "Aker Brygge Garasje 1".
        return v == null ? null : name + " " + ((TextView) v.findViewById(R.id.favoriteStatus)).getText();
    }

    /** Taps the row; the station page it starts, or null. */
    static ChargerStation tap(Activity activity, View row) {
        ListView list = activity.findViewById(R.id.cardListViewFavorite);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, position);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // A row with no downloaded station starts nothing, and that case shows as null.
        if (started == null) {
            return null;
        }
        assertEquals(StationActivity.class.getName(), started.getComponent().getClassName());
        return (ChargerStation) started.getSerializableExtra("chargerstation");
    }

    static int count(Activity activity) {
        ListView list = activity.findViewById(R.id.cardListViewFavorite);
        // Returns -1 while the list or its adapter does not exist yet, so it can be told apart
        // from an empty list.
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    @Test
    public void listShowsNamedStationsAndTakesUpdates() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Controller c = new Controller("Ladestasjon");
        // Saves the NOR dump before the fragment opens, so rows can show station names instead of
        // ids.
        try (Reader dump = c.getDataDumpStream("NOR")) {
            assertTrue(c.saveList(c.json2responseStream(dump), app, "NOR"));
        }
        Activity activity = openLiveStatus();
        assertTrue("no rows from snapshot:init", Device.idleUntil(() -> Device.settled()
                && count(activity) == 5, 20000));
        assertEquals(activity.getString(R.string.title_realtime), activity.getActionBar().getTitle());

        assertEquals("Aker Brygge Garasje 1", row(activity, "Aker Brygge Garasje"));
        assertEquals("Bjørvika Parkeringshus 0", row(activity, "Bjørvika Parkeringshus"));

        // An update for one station changes its row's status in place, and the row count stays 5.
        servers.stream().setStatus("NOR_00012", 1, 0);
        assertTrue("status:update not shown", Device.idleUntil(
                () -> "Aker Brygge Garasje 0".equals(row(activity, "Aker Brygge Garasje")), 20000));
        assertEquals(5, count(activity));

        assertEquals("NOR_00012", tap(activity, rowView(activity, "Aker Brygge Garasje")).metadata.International_id);

        // Replaced by About (row 7), the fragment takes no more messages from the app's bus.
        RealtimeFragment live = (RealtimeFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
        ListView drawer = activity.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getAdapter().getView(7, null, drawer), 7, 7);
        // Idles the looper so the fragment swap has completed before the message is posted.
        shadowOf(Looper.getMainLooper()).idle();
        StreamResponse init = new StreamResponse();
        init.chargers = new ArrayList<>();
        ((Ladestasjon) activity.getApplication()).getBus().post(init);
        // The posted list is not taken up, which shows the old fragment is no longer registered on
        // the bus.
        assertNotSame(init.chargers, live.list);
    }

    @Test
    public void withoutNorDataTheDownloadDialogOpensAndRefreshAfterTheDownloadShowsNames() throws Exception {
        Activity activity = openLiveStatus();
        // With no NOR data saved, opening the list shows the download dialog.
        assertTrue("no dialog shown", Device.idleUntil(() -> Device.shownAlert() != null, 20000));
        assertEquals(activity.getString(R.string.downloadDataDesc),
                shadowOf(Device.shownAlert()).getMessage().toString());
        Device.shownAlert().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), download.getComponent().getClassName());

        // Rows come, named by uuid; one without a downloaded station opens nothing.
        assertTrue("no rows from snapshot:init", Device.idleUntil(() -> Device.settled()
                && count(activity) == 5 && rowView(activity, "NOR_00003") != null, 20000));
        assertNull(tap(activity, rowView(activity, "NOR_00003")));

        // The download runs in its own activity built from the captured intent, and the NOR button
        // saves the data.
        DownloadActivity downloading = Robolectric.buildActivity(DownloadActivity.class, download).setup().get();
        downloading.findViewById(R.id.buttonNOR).performClick();
        assertTrue(Device.idleUntil(Device::settled, 20000));
        // Only after the refresh menu item do the rows pick up the downloaded names.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue("names not shown after refresh", Device.idleUntil(
                () -> "Bjørvika Parkeringshus 0".equals(row(activity, "Bjørvika Parkeringshus")), 20000));
    }
}
