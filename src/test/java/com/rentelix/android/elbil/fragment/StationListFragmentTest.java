/*
 * Drives the nearest-stations list through Robolectric. Each test sets the device's position with
 * Device.prepare, launches the launcher activity and waits until no progress dialog shows. It then
 * reads the rows from the adapter behind cardListView using the shared helpers launch, rows and
 * ids. The tests cover distance order and row texts, the connector and count preferences, the
 * no-network and server-error toasts, and the location permission request that must be granted
 * before anything loads.
 */
package com.rentelix.android.elbil.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.rentelix.android.elbil.R;
import com.rentelix.android.elbil.StationActivity;
import com.rentelix.android.elbil.WithStandIns;
import com.rentelix.android.elbil.domain.ChargerStation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The nearest stations (drawer row 0). */
@RunWith(RobolectricTestRunner.class)
public class StationListFragmentTest extends WithStandIns {

    /**
     * Fails the test if a progress dialog still shows after 20 seconds, so callers can read the
     * list straight after it returns.
     */
    private static Activity launch() throws Exception {
        Activity activity = Device.launch();
        assertTrue(Device.idleUntil(Device::settled, 20000));
        return activity;
    }

    /**
     * Reads items from the adapter, not from child views, so rows that are not laid out still
     * count. A null adapter yields an empty list instead of an exception, which the error and
     * permission tests rely on.
     */
    private static List<ChargerStation> rows(Activity activity) {
        ListView lv = activity.findViewById(R.id.cardListView);
        List<ChargerStation> rows = new ArrayList<>();
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            rows.add((ChargerStation) lv.getAdapter().getItem(i));
        }
        return rows;
    }

    /**
     * Keeps list order, so assertions on this result check order as well as membership.
     */
    private static List<String> ids(Activity activity) {
        List<String> ids = new ArrayList<>();
        for (ChargerStation cs : rows(activity)) {
            ids.add(cs.metadata.International_id);
        }
        return ids;
    }

    @Test
    public void nearestStationsFirstWithTextsAndTapOpensTheStation() throws Exception {
        Device.prepare(59.9127, 10.7461, null);
        Activity activity = launch();

        List<ChargerStation> rows = rows(activity);
        assertEquals(15, rows.size()); // all within 600 km
        assertEquals(Arrays.asList("NOR_00003", "NOR_00012", "NOR_00045", "NOR_00027"), ids(activity).subList(0, 4));
        // Compares each neighbouring pair, so equal distances pass but any row nearer than the one
        // before it fails.
        for (int i = 1; i < rows.size(); i++) {
            assertTrue(rows.get(i - 1).metadata.getDistanceInt() <= rows.get(i).metadata.getDistanceInt());
        }
        // visibleTexts collects only shown views, so these must come from rows actually laid out.
        // containsAll ignores order and extra texts. The expected distances show both formats:
        // whole metres below a kilometre ("923 m") and kilometres with one comma decimal ("1,3
        // km").
        List<String> texts = Device.visibleTexts(activity);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Bjørvika Parkeringshus", "923 m",
                "Type 2, CCS/Combo, CHAdeMO", "1,3 km", "Type 1, Type 1 Tethered")));

        ListView lv = activity.findViewById(R.id.cardListView);
        // The row picture appears later. Any other drawable type, or a BitmapDrawable with a null
        // bitmap, keeps the wait going for up to 20 seconds.
        ImageView picture = lv.getChildAt(0).findViewById(R.id.imgStation);
        assertTrue("no picture in the row", Device.idleUntil(() -> picture.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) picture.getDrawable()).getBitmap() != null, 20000));
        // Position 1 is the second row, so the started intent must carry NOR_00012, the second id
        // asserted above. Robolectric records the intent instead of starting StationActivity.
        lv.performItemClick(lv.getChildAt(1), 1, 1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(StationActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("NOR_00012",
                ((ChargerStation) started.getSerializableExtra("chargerstation")).metadata.International_id);
    }

    @Test
    public void connectorSettingsFilterOverdriveFetchAndCutToStationCount() throws Exception {
        Device.prepare(59.9127, 10.7461, null);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Committed before launch so the first load sees them. The expected trace: overdrive 6
        // fetches the six nearest, the type filter leaves two, and stationCount 3 cuts nothing.
        prefs.edit().putBoolean("CHAdeMO", false).putBoolean("type2", false).putBoolean("CCSCombo", false)
                .putBoolean("others", false).putString("overdrive", "6").putString("stationCount", "3").commit();
        Activity activity = launch();
        // Of the 6 nearest, only these have a shown type.
        assertEquals(Arrays.asList("NOR_00012", "NOR_00027"), ids(activity));

        // With 100 fetched and a count of 1, the cut keeps only the first shown station,
        // NOR_00012.
        prefs.edit().putString("overdrive", "100").putString("stationCount", "1").commit();
        // The refresh menu item reloads with the new preferences in the same activity; the wait
        // covers its progress dialog.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(Device.idleUntil(Device::settled, 20000));
        assertEquals(Arrays.asList("NOR_00012"), ids(activity));

        // Only CCS/Combo hidden: near Oulu the station with CCS/Combo alone goes, the others stay.
        Device.prepare(65.0121, 25.4651, null);
        // clear() drops the earlier overdrive and stationCount, so only the CCSCombo switch
        // differs from the defaults for this launch at the new position.
        prefs.edit().clear().putBoolean("CCSCombo", false).commit();
        assertEquals(Arrays.asList("FIN_00009", "FIN_00002", "NOR_00139"), ids(launch()));
    }

    @Test
    public void noNetworkAndServerErrorShowTheirToasts() throws Exception {
        Device.prepare(59.9127, 10.7461, null);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = cm.getActiveNetworkInfo();
        // The connected NetworkInfo is kept so it can be put back. With no active network, the
        // first load must toast noNetwork and leave the list empty.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity activity = launch();
        assertEquals(activity.getString(R.string.noNetwork), ShadowToast.getTextOfLatestToast());
        assertTrue(rows(activity).isEmpty());

        shadowOf(cm).setActiveNetworkInfo(connected);
        String api = System.getProperty("elbil.stationApi");
        int closedPort;
        // Port 0 asks the OS for a free port. Closing the socket at once leaves a port where
        // nothing should be listening, so requests sent there fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Launched while the property still holds its old value, so rows load; only the later
        // refresh uses the closed port.
        Activity shown = launch();
        System.setProperty("elbil.stationApi", "http://127.0.0.1:" + closedPort + "/api/server/");
        try {
            // A failed refresh says so; the rows shown stay and a tap opens the tapped row's station.
            shadowOf(shown).clickMenuItem(R.id.refresh);
            assertTrue(Device.idleUntil(Device::settled, 20000));
            assertEquals(shown.getString(R.string.noDataFromServer), ShadowToast.getTextOfLatestToast());
            ListView lv = shown.findViewById(R.id.cardListView);
            lv.performItemClick(lv.getChildAt(0), 0, 0);
            assertEquals("NOR_00003", ((ChargerStation) shadowOf(shown).getNextStartedActivity()
                    .getSerializableExtra("chargerstation")).metadata.International_id);

            // Clears earlier toasts so the next assertion sees one from this launch, not the
            // refresh's identical noDataFromServer toast.
            ShadowToast.reset();
            activity = launch();
            assertEquals(activity.getString(R.string.noDataFromServer), ShadowToast.getTextOfLatestToast());
            assertTrue(rows(activity).isEmpty());
        } finally {
            // Puts the property back so later tests are not sent to the closed port.
            System.setProperty("elbil.stationApi", api);
        }
    }

    @Test
    public void withoutLocationPermissionItIsRequestedAndAGrantLoadsTheList() throws Exception {
        Device.prepare(59.9127, 10.7461, null);
        Application app = RuntimeEnvironment.getApplication();
        // This overrides the grant made by prepare, so the first load has no location and the list
        // stays empty until a grant arrives.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        Activity activity = launch();
        assertTrue(rows(activity).isEmpty());

        // A fragment asks through the activity's permission request intent.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The names come from the framework's REQUEST_PERMISSIONS_NAMES extra on the recorded
        // request.
        String[] asked = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.ACCESS_COARSE_LOCATION));

        shadowOf(app).grantPermissions(asked);
        // The result array is all zeros, which equals PackageManager.PERMISSION_GRANTED for each
        // name. Together with the grant just made, the list must then fill without a relaunch.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[asked.length]));
        assertTrue(Device.idleUntil(() -> !rows(activity).isEmpty(), 20000));
    }
}
