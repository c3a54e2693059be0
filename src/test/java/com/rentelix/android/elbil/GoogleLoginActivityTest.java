/*
 * Robolectric test that starts GoogleLoginActivity from an explicit intent and checks it only
 * through the lines it logs under the "Ladestasjon" tag. It builds the activity through setup and
 * drains the main looper so posted work runs. It then asserts on the logged account name and on a
 * second connection after a resolution result.
 */
package com.rentelix.android.elbil;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import host.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Google login started by an intent. */
@RunWith(RobolectricTestRunner.class)
public class GoogleLoginActivityTest {

    @Test
    public void connectsAndLogsTheDevicesGoogleAccount() {
        Device.prepare(59.91, 10.75, "kari@gmail.com");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GoogleLoginActivity.class);
        GoogleLoginActivity activity = Robolectric.buildActivity(GoogleLoginActivity.class, intent).setup().get();
        // Idling the main looper runs the work that setup posted, so the account line is already
        // logged when the assertions read ShadowLog.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(activity.isFinishing());
        assertTrue(ShadowLog.getLogsForTag("Ladestasjon").stream()
                .anyMatch(l -> l.msg.equals("accountNameFromService = kari@gmail.com")));

        // A finished sign-in resolution connects again.
        activity.onActivityResult(GoogleLoginActivity.REQUEST_CODE_RESOLVE_ERR, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        // ShadowLog keeps every line for the whole test, so a count of exactly 2 means one
        // connection came from setup and one came from the RESULT_OK resolution.
        assertEquals(2, ShadowLog.getLogsForTag("Ladestasjon").stream()
                .filter(l -> l.msg.equals("GoogleApiClient onConnected")).count());
    }
}
