/*
 * Tests the vehicle list opened from drawer row 3 and the VehicleActivity form it starts for
 * result. Helpers from ProfileFragmentTest launch the app, open a drawer row and give access to
 * the preferences. vehicleActivity builds a form from an intent, fills its three fields and
 * presses save. The form runs as its own Robolectric activity, so its result intent is handed to
 * the list activity with receiveResult. A Controller("test") creates persons and checks the stored
 * vehicles independently of what the screen shows.
 */
package com.rentelix.android.elbil.fragment;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.rentelix.android.elbil.R;
import com.rentelix.android.elbil.VehicleActivity;
import com.rentelix.android.elbil.WithStandIns;
import com.rentelix.android.elbil.domain.Controller;
import com.rentelix.android.elbil.domain.Person;
import com.rentelix.android.elbil.domain.Vehicle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import host.Device;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Vehicles (drawer row 3) and VehicleActivity. */
@RunWith(RobolectricTestRunner.class)
public class VehicleListFragmentTest extends WithStandIns {

    /**
     * Returns the form after the click whether or not it finished; callers check field errors,
     * isFinishing or the toast. Each call builds a fresh activity from the given intent. The save
     * click reaches the button by child index 3, so a change in the layout order would press a
     * different view.
     */
    static VehicleActivity vehicleActivity(Intent intent, String make, String model, String reg) {
        VehicleActivity va = Robolectric.buildActivity(VehicleActivity.class, intent).setup().get();
        field(va, R.id.vehicleMakeEdit).setText(make);
        field(va, R.id.vehicleModelEdit).setText(model);
        field(va, R.id.vehicleRegEdit).setText(reg);
        // The layout's save button (android:onClick="saveVehicle") follows the three fields.
        ((ViewGroup) field(va, R.id.vehicleRegEdit).getParent()).getChildAt(3).performClick();
        return va;
    }

    /**
     * A wrong id gives null, or a ClassCastException where the result is assigned.
     */
    static EditText field(Activity a, int id) {
        return a.findViewById(id);
    }

    @Test
    public void withoutProfileTheMissingProfileDialogShows() throws Exception {
        // No personId preference is written here, unlike the next test, so opening the vehicles
        // row must show the missingProfile alert.
        Device.prepare(59.91, 10.75, "nobody@gmail.com");
        Activity activity = ProfileFragmentTest.launch();
        ProfileFragmentTest.open(activity, 3);
        assertTrue(Device.idleUntil(() -> Device.shownAlert() != null, 20000));
        assertEquals(activity.getString(R.string.missingProfile), shadowOf(Device.shownAlert()).getMessage().toString());
    }

    @Test
    public void addAndEditVehiclesThenTheListReloads() throws Exception {
        Controller c = new Controller("test");
        Person p = new Person();
        // Id -1 marks a person not yet stored; the real Id is read back by email instead of being
        // taken from p.
        p.Id = -1;
        p.Email = "vehicles@gmail.com";
        assertTrue(c.syncPerson(p));
        int personId = c.getPersonOnEmail(p.Email).Id;
        Device.prepare(59.91, 10.75, p.Email);
        // Written before launch; the later refresh changes this same preference to switch the list
        // to another person.
        ProfileFragmentTest.prefs().edit().putInt("personId", personId).commit();
        Activity activity = ProfileFragmentTest.launch();
        ProfileFragmentTest.open(activity, 3);
        // Waits for both the fragment swap and the end of its progress dialog, so the adapter
        // already holds the loaded, empty list.
        assertTrue(Device.idleUntil(() -> activity.getFragmentManager().findFragmentById(R.id.content_frame)
                instanceof VehicleListFragment && Device.settled(), 20000));
        ListView lv = ((VehicleListFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame)).lv;
        assertEquals(0, lv.getAdapter().getCount());

        // Add through the menu: invalid fields are marked and nothing is sent.
        shadowOf(activity).clickMenuItem(R.id.addItem);
        IntentForResult add = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(VehicleListFragment.ADD_VEHICLE, add.requestCode);
        // All three fields must fail: the make is empty, the model has a '!', and the registration
        // has a space. The next call, with "Nissan", "Leaf", "EL12345", must pass all three.
        VehicleActivity va = vehicleActivity(add.intent, "", "Leaf!", "EL 12345");
        assertNotNull(field(va, R.id.vehicleMakeEdit).getError());
        assertNotNull(field(va, R.id.vehicleModelEdit).getError());
        assertNotNull(field(va, R.id.vehicleRegEdit).getError());
        // Checked through the Controller, which proves nothing was stored, not merely that the
        // form stayed open.
        assertTrue(c.getVehiclesOnPerson(personId).isEmpty());

        va = vehicleActivity(add.intent, "Nissan", "Leaf", "EL12345");
        assertTrue(Device.idleUntil(va::isFinishing, 20000));
        assertEquals(Activity.RESULT_OK, shadowOf(va).getResultCode());
        // After this result the list must reload to one adapter item and one laid-out child.
        shadowOf(activity).receiveResult(add.intent, Activity.RESULT_OK, shadowOf(va).getResultIntent());
        assertTrue(Device.idleUntil(() -> lv.getAdapter().getCount() == 1 && lv.getChildCount() == 1, 20000));
        List<String> texts = Device.visibleTexts(activity);
        assertTrue(texts.contains("EL12345"));
        assertTrue(texts.contains("Nissan Leaf"));
        // The reload also writes the registration into the myVehicles preference.
        assertTrue(ProfileFragmentTest.prefs().getString("myVehicles", "").contains("EL12345"));

        // Edit by tapping the row: prefilled, and the same vehicle is updated.
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(VehicleListFragment.EDIT_VEHICLE, edit.requestCode);
        assertEquals("EL12345", ((Vehicle) edit.intent.getSerializableExtra("vehicle")).REG);
        // A form built from the edit intent, with nothing typed, shows the stored values.
        va = Robolectric.buildActivity(VehicleActivity.class, edit.intent).setup().get();
        assertEquals("Nissan", field(va, R.id.vehicleMakeEdit).getText().toString());
        assertEquals("Leaf", field(va, R.id.vehicleModelEdit).getText().toString());
        assertEquals("EL12345", field(va, R.id.vehicleRegEdit).getText().toString());
        va = vehicleActivity(edit.intent, "Nissan", "e-NV200", "EL12345");
        assertTrue(Device.idleUntil(va::isFinishing, 20000));
        shadowOf(activity).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(va).getResultIntent());
        assertTrue(Device.idleUntil(() -> Device.visibleTexts(activity).contains("Nissan e-NV200"), 20000));
        // Counted through the Controller after the reload, so a second record would fail here.
        assertEquals(1, c.getVehiclesOnPerson(personId).size());

        // A tap while a refresh (here of a person without vehicles) has replaced the list but not yet the rows.
        VehicleListFragment shown = (VehicleListFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
        List<Vehicle> before = shown.list;
        // 999999 is used as a person with no vehicles, so the refresh replaces the list with an
        // empty one.
        ProfileFragmentTest.prefs().edit().putInt("personId", 999999).commit();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Polls by reference until the field holds a new list object. The loop only sleeps and
        // never idles the main looper, so main-thread work stays queued and the rows still show
        // e-NV200.
        for (long end = System.currentTimeMillis() + 20000; shown.list == before && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        assertTrue(shown.list.isEmpty());
        // The tap must still open the vehicle the row shows, not fail on the already empty list.
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        assertEquals("e-NV200", ((Vehicle) shadowOf(activity).getNextStartedActivityForResult().intent
                .getSerializableExtra("vehicle")).Model);
    }

    @Test
    public void refusedSyncToastsAndKeepsTheScreenOpen() throws Exception {
        Person p = new Person();
        p.Id = -1;
        p.Email = "refused@gmail.com";
        Controller c = new Controller("test");
        assertTrue(c.syncPerson(p));
        Vehicle unknown = new Vehicle();
        // This vehicle id was never stored for the person. Passing it as the "vehicle" extra makes
        // the save an edit of a record the sync refuses.
        unknown.Id = 999;
        unknown.PersonId = c.getPersonOnEmail(p.Email).Id;
        unknown.REG = "EL99999";
        Intent intent = new Intent().putExtra("vehicle", unknown);
        VehicleActivity va = vehicleActivity(intent, "Tesla", "Model S", "EL99999");
        // After a refused save the form must toast noDataFromServer and must not finish.
        assertTrue(Device.idleUntil(Device::settled, 20000));
        assertEquals(va.getString(R.string.noDataFromServer), ShadowToast.getTextOfLatestToast());
        assertFalse(va.isFinishing());
    }
}
