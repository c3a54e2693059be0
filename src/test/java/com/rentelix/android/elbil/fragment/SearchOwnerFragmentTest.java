/*
 * Tests the owner search that opens from drawer row 5, against a person and a vehicle seeded once
 * on the test servers. A search normalises the typed registration and looks up the owner. It then
 * shows the owner's name and phone with call and SMS buttons, or toasts for an unknown owner,
 * invalid input or a server error. The After method restores the server address after the error
 * case.
 */
package com.rentelix.android.elbil.fragment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.rentelix.android.elbil.R;
import com.rentelix.android.elbil.WithStandIns;
import com.rentelix.android.elbil.domain.Controller;
import com.rentelix.android.elbil.domain.Person;
import com.rentelix.android.elbil.domain.Vehicle;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import host.Device;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Owner search (drawer row 5). */
@RunWith(RobolectricTestRunner.class)
public class SearchOwnerFragmentTest extends WithStandIns {

    /**
     * JUnit runs the superclass's BeforeClass first, so the servers are already up when the owner
     * is seeded.
     */
    @BeforeClass
    public static void seedOwner() throws Exception {
        Controller c = new Controller("test");
        Person p = new Person();
        p.Id = -1;
        p.Name = "Ola Nordmann";
        p.Email = "ola@gmail.com";
        p.Phone = "+47 98765432";
        c.syncPerson(p);
        Vehicle v = new Vehicle();
        v.Id = -1;
        v.REG = "EL12345";
        // The vehicle is linked to the id the server assigned to the seeded person, read back by
        // email.
        v.PersonId = c.getPersonOnEmail(p.Email).Id;
        c.syncVehicle(v);
    }

    @After
    public void pointBack() {
        servers.pointAppHere();
    }

    static SearchOwnerFragment open() throws Exception {
        Device.prepare(59.91, 10.75, null);
        Activity activity = ProfileFragmentTest.launch();
        // Reuses the profile test's launch and drawer helpers to open row 5.
        ProfileFragmentTest.open(activity, 5);
        assertTrue(Device.idleUntil(() -> activity.getFragmentManager().findFragmentById(R.id.content_frame)
                instanceof SearchOwnerFragment, 20000));
        return (SearchOwnerFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    static void search(SearchOwnerFragment f, String reg) throws Exception {
        f.regNr.setText(reg);
        f.searchButton.performClick();
        // Waits for the lookup to finish before the caller reads the result.
        assertTrue(Device.idleUntil(Device::settled, 20000));
    }

    @Test
    public void regWithSpacesFindsTheOwnerToCallOrText() throws Exception {
        SearchOwnerFragment f = open();
        // The call button stays hidden until an owner has been found.
        assertEquals(View.GONE, f.ownerCall.getVisibility());
        // Surrounding and inner spaces and lower case still match EL12345, so the input is cleaned
        // before it is looked up.
        search(f, " el 123 45 ");
        assertEquals("Ola Nordmann\n+47 98765432", f.ownerText.getText().toString());
        assertEquals(View.VISIBLE, f.ownerSMS.getVisibility());
        assertEquals(View.VISIBLE, f.ownerCall.getVisibility());

        f.ownerCall.performClick();
        Intent call = shadowOf(f.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // The dial and SMS intents carry the phone exactly as stored, with its prefix and space.
        assertEquals("tel:+47 98765432", call.getData().getScheme() + ":" + call.getData().getSchemeSpecificPart());
        f.ownerSMS.performClick();
        Intent sms = shadowOf(f.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:+47 98765432", sms.getData().getScheme() + ":" + sms.getData().getSchemeSpecificPart());
    }

    @Test
    public void unknownInvalidAndServerErrorToasts() throws Exception {
        SearchOwnerFragment f = open();
        search(f, "ZZ99999");
        assertEquals(f.getString(R.string.ownerNotFound), ShadowToast.getTextOfLatestToast());
        // When no owner is found the call button stays hidden.
        assertEquals(View.GONE, f.ownerCall.getVisibility());

        // "E 1" fails the registration rule, so it gets the invalidData toast instead of a lookup
        // result.
        search(f, "E 1");
        assertEquals(f.getString(R.string.invalidData), ShadowToast.getTextOfLatestToast());

        System.setProperty("elbil.webService", "http://127.0.0.1:" + servers.httpPort() + "/missing/");
        search(f, "EL12345");
        assertEquals(f.getString(R.string.noDataFromServer), ShadowToast.getTextOfLatestToast());
        // A server error leaves the owner text empty, with no data kept from an earlier search.
        assertEquals("", f.ownerText.getText().toString());
    }
}
