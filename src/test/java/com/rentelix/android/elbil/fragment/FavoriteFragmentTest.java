/*
 * Drives the favourites screen through the drawer on a launched main activity. The screen behaves
 * in one of three ways. Without the pro package it shows a go-pro dialog. With the package it
 * lists stored favourites after refreshing them from the server. With the package and no
 * favourites it shows the empty view. The helpers install the pro package and open the screen,
 * waiting for the app to settle before and after the drawer click.
 */
package com.rentelix.android.elbil.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.rentelix.android.elbil.R;
import com.rentelix.android.elbil.StationActivity;
import com.rentelix.android.elbil.WithStandIns;
import com.rentelix.android.elbil.domain.ChargerStation;
import com.rentelix.android.elbil.domain.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import host.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Favourites (drawer row 4). */
@RunWith(RobolectricTestRunner.class)
public class FavoriteFragmentTest extends WithStandIns {

    /**
     * Installs the package name that Controller.isPro looks for, which turns the app into the paid
     * version for this test.
     */
    static void installPro() {
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.example.android.elbil.full";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
    }

    static Activity openFavorites() throws Exception {
        Device.prepare(59.9127, 10.7461, null);
        Activity activity = Device.launch();
        // Waits for startup work to finish before clicking, so the drawer and its adapter exist.
        Device.idleUntil(Device::settled, 20000);
        shadowOf((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(4);
        Device.idleUntil(Device::settled, 20000);
        // Fails early if row 4 opened some other screen.
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof FavoriteFragment);
        return activity;
    }

    @Test
    public void unpaidUserGetsTheGoProDialogAndYesOpensTheMarket() throws Exception {
        Activity activity = openFavorites();
        AlertDialog alert = Device.shownAlert();
        assertEquals(activity.getString(R.string.goPro), shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button click posts its work to the main looper, so the looper is idled before the
        // started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.example.android.elbil.full",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void paidUserSeesFavouritesRefreshedFromTheApiAndTapOpensTheStation() throws Exception {
        installPro();
        Controller c = new Controller("test");
        for (String id : new String[] {"NOR_00003", "NOR_00027"}) {
            ChargerStation cs = c.getChargerStationDump(id);
            // The stored copies are given zero free points, so any nonzero count shown later must
            // come from a fresh server fetch.
            cs.metadata.Available_charging_points = 0;
            c.addFavoriteChargerStation(RuntimeEnvironment.getApplication(), cs);
        }
        Activity activity = openFavorites();
        assertNull(Device.shownAlert());
        List<String> texts = Device.visibleTexts(activity);
        assertTrue(texts.toString(), texts.contains("Bjørvika Parkeringshus") && texts.contains("2 av 4 ledige"));
        assertTrue(texts.contains("Majorstuen Hurtiglader") && texts.contains("2 av 3 ledige"));
        // Confirms the stale stored count is not what appears on screen.
        assertFalse(texts.contains("0 av 4 ledige"));

        ListView lv = activity.findViewById(R.id.cardListViewFavorite);
        // Position 1 is the second favourite added, so the list keeps the order in which
        // favourites were stored.
        shadowOf(lv).performItemClick(1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(StationActivity.class.getName(), intent.getComponent().getClassName());
        // The station page gets the tapped station as a serializable extra under the
        // "chargerstation" key.
        ChargerStation tapped = (ChargerStation) intent.getSerializableExtra("chargerstation");
        assertEquals("NOR_00027", tapped.metadata.International_id);
    }

    @Test
    public void paidUserWithoutFavouritesSeesTheEmptyView() throws Exception {
        installPro();
        Activity activity = openFavorites();
        assertNull(Device.shownAlert());
        // With no favourites, the empty view is shown and the list has no rows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyElement).getVisibility());
        assertEquals(0, ((ListView) activity.findViewById(R.id.cardListViewFavorite)).getCount());
    }
}
