/*
 * Tests comments on a station page that are kept under stations/NOR_00003 on a Firebase server.
 * The test opens the first nearest station from the main screen, sends comments through the page's
 * editor action, and watches the server through a second client whose listener fills onServer.
 * Sending is checked in order: while offline, then without an account name, then twice with one
 * account, where the second comment must replace the first at index 0. Finally the page is
 * destroyed, and a later server write must not reach its in-memory data.
 */
package com.rentelix.android.elbil;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import host.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Comments on the station page, kept in Firebase. */
@RunWith(RobolectricTestRunner.class)
public class StationCommentsTest extends WithStandIns.WithFirebase {

    /**
     * A one-element array lets the anonymous listener store the latest snapshot for serverComment
     * and the waits.
     */
    final DataSnapshot[] onServer = new DataSnapshot[1];

    /** Comment i of the node as the server holds it (read through a client of its own), or null. */
    Object serverComment(int i, String field) {
        // The path comments/i/field addresses one field of comment i; the result is null until a
        // snapshot has arrived.
        DataSnapshot s = onServer[0];
        return s == null ? null : s.child("comments/" + i + "/" + field).getValue();
    }

    /**
     * Triggers the send the way a keyboard's send key would, through the editor action on the text
     * field.
     */
    static void send(StationActivity page, String text) {
        page.editTextComment.setText(text);
        page.editTextComment.onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    /**
     * Reads a field of the first visible row only, which is where the single kept comment appears.
     */
    static String row(ListView list, int id) {
        return ((TextView) list.getChildAt(0).findViewById(id)).getText().toString();
    }

    @Test
    public void commentsAreKeptOnePerAccount() throws Exception {
        Device.prepare(59.9127, 10.7461, null);
        Activity main = Device.launch();
        assertTrue("nearest stations not shown", Device.idleUntil(Device::settled, 20000));
        ListView stations = main.findViewById(R.id.cardListView);
        // Clicks the first station card; the intent this starts is used later to build the page.
        stations.performItemClick(stations.getChildAt(0), 0, 0);
        // A slow network: the page's connection (this host's) is down, so the node does not come yet.
        new Firebase(firebase.url());
        Firebase.goOffline();
        ActivityController<StationActivity> opened = Robolectric.buildActivity(StationActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        StationActivity page = opened.get();
        assertEquals("NOR_00003", page.cs.metadata.getInternational_id());
        // Sent before the node has come: nothing to add to yet, so it is not sent.
        PreferenceManager.getDefaultSharedPreferences(page).edit().putString("accountName", "kari@gmail.com").commit();
        send(page, "For tidlig");
        // The account name was set just before, so it is the missing node, not the missing
        // profile, that stops this send.
        assertEquals(page.getString(R.string.noDataFromServer), ShadowToast.getTextOfLatestToast());
        // The name is removed again so that the next send reaches the missing-profile check.
        PreferenceManager.getDefaultSharedPreferences(page).edit().remove("accountName").commit();
        // Going online lets the page's connection reach the server, so the station node can be
        // read and created.
        Firebase.goOnline();

        // A second client (other host name, so its own connection) reads what the server stores.
        new Firebase("http://localhost:" + firebase.port() + "/stations/NOR_00003")
                .addValueEventListener(new ValueEventListener() {
                    public void onDataChange(DataSnapshot s) { onServer[0] = s; }
                    public void onCancelled(FirebaseError e) { }
                });
        // The wait passes only once the server holds the station node with its name.
        assertTrue("station node not created on the Firebase server", Device.idleUntil(() -> onServer[0] != null
                && "Bjørvika Parkeringshus".equals(onServer[0].child("name").getValue()), 20000));
        assertEquals("NOR_00003", onServer[0].child("internationalId").getValue());

        send(page, "Kommentar uten profil");
        assertEquals(page.getString(R.string.pleaseRegisterProfile), ShadowToast.getTextOfLatestToast());

        PreferenceManager.getDefaultSharedPreferences(page).edit()
                .putString("accountName", "ola.nordmann@gmail.com").commit();
        ListView comments = page.stationComments;
        for (String text : new String[] {"To ledige Type 2", "Alle opptatt nå"}) {
            // Spaces are added around the text, so the exact matches below show that it is trimmed
            // before saving.
            send(page, "  " + text + " ");
            assertTrue("comment not saved on the server: " + text, Device.idleUntil(
                    () -> text.equals(serverComment(0, "comment")), 20000));
            assertTrue("comment not shown: " + text, Device.idleUntil(() -> comments.getChildCount() > 0
                    && text.equals(row(comments, R.id.commentText)), 20000));
            // One adapter row and nothing at index 1 after each send show that a later comment
            // from the same account replaces the earlier one.
            assertEquals(1, comments.getAdapter().getCount());
            assertEquals(null, serverComment(1, "comment"));
            assertEquals("ola.nordmann@gmail.com", serverComment(0, "user"));
            assertEquals("ola.nordmann@gmail.com", row(comments, R.id.commentUser));
            // The date is taken from the page's own comment object and must not be the "Ukjent"
            // fallback.
            String date = page.jsonStation.comments.get(0).getNiceDate();
            assertTrue(date, !date.equals("Ukjent"));
            assertEquals(date, row(comments, R.id.commentDate));
        }

        // A closed page no longer follows the node.
        opened.pause().stop().destroy();
        // Writes straight to the comment field on the server after the page has been destroyed.
        new Firebase(firebase.url() + "stations/NOR_00003/comments/0/comment").setValue("Etter lukking");
        assertTrue(Device.idleUntil(() -> "Etter lukking".equals(serverComment(0, "comment")), 20000));
        // The page still holds the last comment it sent, so it received no updates after destroy.
        assertEquals("Alle opptatt nå", page.jsonStation.comments.get(0).comment);
    }
}
