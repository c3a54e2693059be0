/*
 * Drives DownloadActivity under Robolectric. Tapping the NOR button must store the list both in
 * its private file and in the application cache, with NOR on every station. The row must then show
 * the refresh label, today's date and a green background, while SWE keeps the get label.
 * Backdating the file and cycling pause and resume must turn the row red with the old date. The
 * map button must start MyMapActivity and finish this screen.
 */
package com.rentelix.android.elbil;

import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import com.rentelix.android.elbil.domain.ChargerStation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.DateFormat;
import java.util.Date;

import host.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Downloading a country's stations. */
@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest extends WithStandIns {

    private static String text(DownloadActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int background(DownloadActivity activity, int id) {
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void downloadNorSavesCachesAndMarksTheRowByAge() throws Exception {
        // setup() runs create, start and resume, so the rows show their state before any download.
        ActivityController<DownloadActivity> controller = Robolectric.buildActivity(DownloadActivity.class).setup();
        DownloadActivity activity = controller.get();
        assertEquals(activity.getString(R.string.get), text(activity, R.id.buttonNOR));
        // An empty date means no list file exists yet.
        assertEquals("", text(activity, R.id.dateNOR));

        activity.findViewById(R.id.buttonNOR).performClick();
        // Waits up to 20000 ms for Device::settled; the assertion fails on timeout.
        assertTrue(Device.idleUntil(Device::settled, 20000));

        Ladestasjon app = (Ladestasjon) activity.getApplication();
        // The file and the cache must hold the same 11 stations.
        assertEquals(11, activity.c.loadList(app, "NOR").size());
        assertEquals(11, app.getChargerStationCache("NOR").size());
        for (ChargerStation cs : app.getChargerStationCache("NOR")) {
            assertEquals("NOR", cs.metadata.Land_code);
        }
        assertEquals(activity.getString(R.string.refresh), text(activity, R.id.buttonNOR));
        assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date()), text(activity, R.id.dateNOR));
        assertEquals(activity.getColor(R.color.greenTrans), background(activity, R.id.layoutNOR));
        assertEquals(activity.getString(R.string.get), text(activity, R.id.buttonSWE));

        // 15 days old: past the 14-day limit.
        long old = System.currentTimeMillis() - 15 * 24 * 3600 * 1000L;
        // The date and colour come from the file's modification time, so changing it is enough to
        // age the list.
        assertTrue(activity.getFileStreamPath(activity.c.getListFileName("NOR")).setLastModified(old));
        // Cycling pause and resume makes the screen read the file dates again.
        controller.pause().resume();
        assertEquals(activity.getColor(R.color.redTrans), background(activity, R.id.layoutNOR));
        assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(old)), text(activity, R.id.dateNOR));

        activity.findViewById(R.id.buttonGoToMap).performClick();
        assertEquals(MyMapActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
