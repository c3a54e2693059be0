/*
 * Tests VisitActivity started with a list of visits and a station name as extras. It first saves a
 * person and two vehicles through the Controller so the ids are real. It then builds three visits,
 * at now, one day ago and ten days ago, and checks the title, the time labels, the vehicle and
 * owner texts, and the call and SMS buttons on a row.
 */
package com.rentelix.android.elbil;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.rentelix.android.elbil.domain.Controller;
import com.rentelix.android.elbil.domain.Person;
import com.rentelix.android.elbil.domain.Vehicle;
import com.rentelix.android.elbil.domain.Visit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import host.Device;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The visits of a station, started by an intent. */
@RunWith(RobolectricTestRunner.class)
public class VisitActivityTest extends WithStandIns {

    /**
     * Saves a vehicle for the person and returns the id the Controller stored, found by matching
     * the registration among the person's vehicles; if nothing matches, the test fails with the
     * registration as its message.
     */
    static int saveVehicle(Controller c, String reg, String make, String model, int personId) throws Exception {
        Vehicle v = new Vehicle();
        // Id is set to -1 before syncing, and the stored id is read back afterwards.
        v.Id = -1;
        v.REG = reg;
        v.Make = make;
        v.Model = model;
        v.PersonId = personId;
        assertTrue(c.syncVehicle(v));
        for (Vehicle saved : c.getVehiclesOnPerson(personId)) {
            if (saved.REG.equals(reg)) {
                return saved.Id;
            }
        }
        throw new AssertionError(reg);
    }

    static Visit visit(int vehicleId, Calendar start) {
        Visit v = new Visit();
        v.VehicleId = vehicleId;
        // StartUnix holds seconds, so the milliseconds are divided by 1000.
        v.StartUnix = start.getTimeInMillis() / 1000;
        return v;
    }

    @Test
    public void rowsShowWhenWhoAndWhatWithCallAndSms() throws Exception {
        Controller c = new Controller("test");
        Person p = new Person();
        p.Id = -1;
        p.Name = "Per Hansen";
        p.Email = "per@gmail.com";
        p.Phone = "98765432";
        assertTrue(c.syncPerson(p));
        // p.Id is still -1, so the stored id is read back by email after syncing.
        int personId = c.getPersonOnEmail(p.Email).Id;
        int tesla = saveVehicle(c, "EL11111", "Tesla", "Model 3", personId);
        int leaf = saveVehicle(c, "EL22222", "Nissan", "Leaf", personId);
        Calendar now = Calendar.getInstance();
        Calendar yesterday = (Calendar) now.clone();
        // Clones of one Calendar tie all three times to the same now, shifted back by one and by
        // ten days.
        yesterday.add(Calendar.DATE, -1);
        Calendar older = (Calendar) now.clone();
        older.add(Calendar.DATE, -10);
        ArrayList<Visit> visits = new ArrayList<>();
        visits.add(visit(tesla, now));
        visits.add(visit(leaf, yesterday));
        visits.add(visit(tesla, older));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VisitActivity.class)
                .putExtra("visits", visits).putExtra("stationName", "Bjørvika Parkeringshus");
        Activity activity = Robolectric.buildActivity(VisitActivity.class, intent).setup().get();
        ListView lv = activity.findViewById(R.id.visitsListView);
        // The wait needs three child views, one for each visit, before any text is read.
        assertTrue(Device.idleUntil(() -> lv.getChildCount() == 3 && Device.settled(), 20000));

        SimpleDateFormat time = new SimpleDateFormat("HH:mm");
        List<String> texts = Device.visibleTexts(activity);
        assertEquals("Bjørvika Parkeringshus", activity.getTitle());
        assertTrue(texts.contains("I dag " + time.format(now.getTime())));
        assertTrue(texts.contains("I går " + time.format(yesterday.getTime())));
        assertTrue(texts.contains(new SimpleDateFormat("dd.MM HH:mm").format(older.getTime())));
        // Both vehicles' registration and make-and-model texts, and the owner's name, must appear
        // on screen.
        assertTrue(texts.containsAll(List.of("EL11111", "Tesla Model 3", "EL22222", "Nissan Leaf", "Per Hansen")));

        // Both vehicles belong to one person, so a row's call and SMS buttons must carry that
        // person's phone number.
        lv.getChildAt(1).findViewById(R.id.visitCall).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // Dialing uses a tel: URI with ACTION_DIAL, and the SMS button uses smsto: with
        // ACTION_SENDTO.
        assertEquals("tel:98765432", call.getDataString());
        lv.getChildAt(1).findViewById(R.id.visitSMS).performClick();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:98765432", sms.getDataString());
    }
}
