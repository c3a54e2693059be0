/*
 * Tests the profile screen that opens from drawer row 2. The screen needs the accounts permission.
 * It fills in the account's email, validates the fields and checks the network before syncing the
 * person to the server, and it stores the returned person id in the default preferences. Two tests
 * point the web-service property at a missing path to force server errors, and the After method
 * points the app back at the test servers so later tests are unaffected. The static helpers are
 * also used by the owner search tests.
 */
package com.rentelix.android.elbil.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.rentelix.android.elbil.MainActivityDrawer;
import com.rentelix.android.elbil.R;
import com.rentelix.android.elbil.WithStandIns;
import com.rentelix.android.elbil.domain.Controller;
import com.rentelix.android.elbil.domain.Person;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import host.Device;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The profile (drawer row 2). */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest extends WithStandIns {

    @After
    public void pointBack() {
        // Undoes any override of the web-service property made during the test.
        servers.pointAppHere();
    }

    static Activity launch() throws Exception {
        Activity activity = Device.launch();
        assertTrue(Device.idleUntil(Device::settled, 20000));
        return activity;
    }

    static void open(Activity activity, int row) {
        ListView drawer = activity.findViewById(R.id.left_drawer);
        // Passes the row as both the position and the id of the click.
        drawer.performItemClick(drawer, row, row);
    }

    static ProfileFragment profile(Activity activity) throws Exception {
        // Waits until the profile fragment is in place and all background work has finished, so
        // its fields are filled.
        assertTrue(Device.idleUntil(() -> activity.getFragmentManager().findFragmentById(R.id.content_frame)
                instanceof ProfileFragment && Device.settled(), 20000));
        return (ProfileFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void withoutAccountsPermissionTheRowRequestsIt() throws Exception {
        Device.prepare(59.91, 10.75, "kari@gmail.com");
        // Denying GET_ACCOUNTS makes the drawer row request the permission instead of opening the
        // profile.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.GET_ACCOUNTS);
        Activity activity = launch();
        open(activity, 2);

        // The request uses the activity's REQUEST_ACCOUNT code and asks for that one permission
        // only.
        assertEquals(MainActivityDrawer.REQUEST_ACCOUNT, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] {Manifest.permission.GET_ACCOUNTS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertFalse(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof ProfileFragment);
    }

    @Test
    public void saveValidatesThenSyncsAndStoresThePersonId() throws Exception {
        String account = "kari.new@gmail.com";
        Device.prepare(59.91, 10.75, account);
        Activity activity = launch();
        open(activity, 2);
        ProfileFragment f = profile(activity);
        Controller c = new Controller("test");
        // The account from the device is saved in the preferences and shown in the email field,
        // while no person id exists before the first save.
        assertEquals(account, prefs().getString("accountName", null));
        assertEquals(account, f.email.getText().toString());
        assertFalse(prefs().contains("personId"));

        // Invalid name and phone: both marked, nothing sent.
        f.name.setText("Kari!");
        f.phone.setText("123");
        f.saveButton.performClick();
        assertNotNull(f.name.getError());
        assertNotNull(f.phone.getError());
        // Validation fails before any request starts: nothing is still running, and the server has
        // no person for this email.
        assertTrue(Device.settled());
        assertNull(c.getPersonOnEmail(account));

        // No network: the noNetwork toast, nothing sent.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the save stops with the noNetwork toast, even though the fields
        // are now valid.
        shadowOf(cm).setActiveNetworkInfo(null);
        f.name.setText("Kari Nordmann");
        f.phone.setText("+47 912 34 567");
        f.saveButton.performClick();
        assertEquals(f.getString(R.string.noNetwork), ShadowToast.getTextOfLatestToast());
        assertNull(c.getPersonOnEmail(account));

        // The saved network info is restored so the same click can now reach the server.
        shadowOf(cm).setActiveNetworkInfo(network);
        f.saveButton.performClick();
        assertTrue(Device.idleUntil(() -> prefs().contains("personId") && Device.settled(), 20000));
        Person stored = c.getPersonOnEmail(account);
        assertEquals("Kari Nordmann", stored.Name);
        // The phone is stored exactly as typed, spaces and prefix included.
        assertEquals("+47 912 34 567", stored.Phone);
        assertEquals(stored.Id, prefs().getInt("personId", -1));
        // After a successful sync the button turns into an update button.
        assertEquals(f.getString(R.string.update), f.saveButton.getText().toString());
    }

    @Test
    public void lookupOnOpenFillsAKnownPersonOrToastsAServerError() throws Exception {
        String account = "ola.known@gmail.com";
        Person p = new Person();
        p.Id = -1;
        p.Name = "Ola Nordmann";
        p.Email = account;
        p.Phone = "98765432";
        // The known person is created on the server through the same sync call the app uses,
        // before the app starts.
        assertTrue(new Controller("test").syncPerson(p));
        Device.prepare(59.91, 10.75, account);
        Activity activity = launch();

        // The property is changed after launch, so startup used the working server and only the
        // lookup on open hits the missing path.
        System.setProperty("elbil.webService", "http://127.0.0.1:" + servers.httpPort() + "/missing/");
        open(activity, 2);
        ProfileFragment f = profile(activity);
        assertEquals(f.getString(R.string.noDataFromServer), ShadowToast.getTextOfLatestToast());
        // A failed lookup leaves no person id and an empty form.
        assertFalse(prefs().contains("personId"));
        assertEquals("", f.name.getText().toString());

        servers.pointAppHere();
        open(activity, 2);
        // Reopening the row against the working server repeats the lookup, which fills the form
        // and stores the server's id.
        assertTrue(Device.idleUntil(() -> prefs().contains("personId") && Device.settled(), 20000));
        f = profile(activity);
        assertEquals("Ola Nordmann", f.name.getText().toString());
        assertEquals("98765432", f.phone.getText().toString());
        assertEquals(f.getString(R.string.update), f.saveButton.getText().toString());
        assertEquals(new Controller("test").getPersonOnEmail(account).Id, prefs().getInt("personId", -1));
    }
}
