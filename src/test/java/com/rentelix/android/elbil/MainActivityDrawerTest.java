/*
 * Launches the main screen and checks its navigation drawer, first content fragment, action bar
 * title and options menu. A second test checks that a disabled GPS provider leads to the GPS
 * alert. Both tests prepare a device position, launch, and then idle until settled before
 * asserting on what the screen shows.
 */
package com.rentelix.android.elbil;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.view.Menu;
import android.widget.ListView;

import com.rentelix.android.elbil.fragment.StationListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start through the launcher. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityDrawerTest extends WithStandIns {

    @Test
    public void launcherShowsDrawerRowsAndTheFirstRow() throws Exception {
        Device.prepare(59.9127, 10.7461, "ola.nordmann@gmail.com");
        Activity activity = Device.launch();
        assertTrue(Device.idleUntil(Device::settled, 20000));

        assertTrue(RuntimeEnvironment.getApplication() instanceof Ladestasjon);
        ListView drawer = activity.findViewById(R.id.left_drawer);
        String[] titles = activity.getResources().getStringArray(R.array.drawer_title_array);
        // The count is fixed at 9, while the loop below checks only as many rows as the string
        // array holds, so the titles must match the adapter's first rows in the same order.
        assertEquals(9, drawer.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], drawer.getAdapter().getItem(i));
        }
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof StationListFragment);
        assertEquals(titles[0], activity.getActionBar().getTitle());
        assertNull(Device.shownAlert());

        Menu menu = shadowOf(activity).getOptionsMenu();
        // onPrepareOptionsMenu is called explicitly so that the activity's visibility rules are
        // applied to the shadow's menu before any item is read.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.myLocation).isVisible());
        assertTrue(menu.findItem(R.id.refresh).isVisible());
        assertTrue(menu.findItem(R.id.preferences).isVisible());
        assertTrue(menu.findItem(R.id.ladestasjon_full).isVisible());
        // Adding an item is the only menu action expected to be hidden while the station list is
        // shown.
        assertFalse(menu.findItem(R.id.addItem).isVisible());
        assertTrue(Device.visibleTexts(activity).contains("Bjørvika Parkeringshus"));
    }

    @Test
    public void gpsOffShowsTheGpsDialog() throws Exception {
        Device.prepare(59.9127, 10.7461, null);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is switched off on the shadow LocationManager before launch, because
        // the alert is expected as soon as the screen settles.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Activity activity = Device.launch();
        // Unlike the first test, the idle result is not asserted here; only the alert that is
        // shown matters.
        Device.idleUntil(Device::settled, 20000);

        assertEquals(activity.getString(R.string.gps_disabled_message),
                shadowOf(Device.shownAlert()).getMessage().toString());
    }
}
