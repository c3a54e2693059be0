/*
 * Checks the drawer rows that leave the station list, the full-version menu item, the About row
 * and the settings screen. Both tests start from launch, which prepares a fixed position with no
 * account and opens the main screen. Each drawer or menu action is then checked through the intent
 * the shadow records or through the fragment placed in content_frame.
 */
package com.rentelix.android.elbil;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.rentelix.android.elbil.fragment.AboutFragment;
import com.rentelix.android.elbil.fragment.StationListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Other apps, pro upgrade, About, and the settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndAboutTest extends WithStandIns {

    /**
     * The idle result is not asserted, so launch returns the activity even if it never settles.
     */
    static Activity launch() throws Exception {
        Device.prepare(59.9127, 10.7461, null);
        Activity activity = Device.launch();
        Device.idleUntil(Device::settled, 20000);
        return activity;
    }

    @Test
    public void otherAppsProMenuAndAboutRow() throws Exception {
        Activity activity = launch();
        ListView drawer = activity.findViewById(R.id.left_drawer);

        // Row 6 opens a market search as a VIEW intent, while the station list fragment stays in
        // place and the row is left unchecked.
        shadowOf(drawer).performItemClick(6);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://search?q=pub:\"Example Publisher\"", market.getDataString());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof StationListFragment);
        assertFalse(drawer.isItemChecked(6));

        // The full-version menu item opens the market details page of the full package.
        shadowOf(activity).clickMenuItem(R.id.ladestasjon_full);
        assertEquals("market://details?id=com.example.android.elbil.full",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // Row 7 swaps in AboutFragment, so the test idles before checking the fragment and the
        // action bar title.
        shadowOf(drawer).performItemClick(7);
        Device.idleUntil(Device::settled, 5000);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof AboutFragment);
        assertEquals(activity.getString(R.string.title_about), activity.getActionBar().getTitle());
    }

    @Test
    public void settingsFromTheMenuHaveDefaultsAndStoreAChange() throws Exception {
        Activity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.preferences);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();

        // The values are compared as strings because a ListPreference stores its entry values as
        // strings.
        assertEquals("20", ((ListPreference) settings.findPreference("stationCount")).getValue());
        assertEquals("100", ((ListPreference) settings.findPreference("overdrive")).getValue());
        // All eight charger-type checkboxes are expected to start checked.
        String[] keys = {"Schuko", "type2andSchuko", "CHAdeMO", "type2", "tesla", "others", "ComboPlusCHAdeMO", "CCSCombo"};
        for (String key : keys) {
            assertTrue(key, ((CheckBoxPreference) settings.findPreference(key)).isChecked());
        }

        // Tap the "tesla" row as a user would.
        ListView list = settings.getListView();
        // The list position of "tesla" is found by its key rather than fixed, because other
        // preferences share the adapter.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && "tesla".equals(((Preference) item).getKey())) {
                shadowOf(list).performItemClick(i);
            }
        }
        // The click turns tesla off; CCSCombo is read with a default of false, so true proves its
        // stored value is still checked.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("tesla", true));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("CCSCombo", false));
    }
}
