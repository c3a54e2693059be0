/*
 * Checks AutobahnController against the stream server named by the elbil.stream property and
 * reached through the inherited servers field. The test class registers itself on the app's Otto
 * bus. Its handler appends every event to posted in arrival order, so the first test reads events
 * by index. The second test needs no connection: it builds the uuid map from a downloaded NOR dump
 * and the stream's snapshot.
 */
package com.rentelix.android.elbil.websocket;

import com.rentelix.android.elbil.Ladestasjon;
import com.rentelix.android.elbil.WithStandIns;
import com.rentelix.android.elbil.domain.ChargerStation;
import com.rentelix.android.elbil.domain.Controller;
import com.rentelix.android.elbil.websocket.init.StreamChargerStation;
import com.rentelix.android.elbil.websocket.init.StreamResponse;
import com.rentelix.android.elbil.websocket.raw.StreamResponseRaw;
import com.rentelix.android.elbil.websocket.update.StreamResponseUpdate;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import host.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The stream's message routing onto the app's bus, and the uuid map the live list is named from. */
@RunWith(RobolectricTestRunner.class)
public class AutobahnControllerTest extends WithStandIns {

    /**
     * The WebSocketConnection runs its handler calls on the main looper, so entries appear only
     * while Device.idleUntil idles that looper.
     */
    final List<Object> posted = new ArrayList<>();

    /**
     * A parameter of type Object makes Otto deliver every posted event type here. A dropped
     * message therefore shows up as a missing entry.
     */
    @Subscribe
    public void any(Object event) {
        posted.add(event);
    }

    @Test
    public void messagesArePostedByTypeAndUnknownOnesDropped() throws Exception {
        Bus bus = ((Ladestasjon) RuntimeEnvironment.getApplication()).getBus();
        bus.register(this);
        AutobahnController socket = new AutobahnController("Ladestasjon", System.getProperty("elbil.stream"), bus);
        socket.connect();
        try {
            // The first event must be the snapshot:init response with five stations.
            assertTrue("no snapshot:init posted", Device.idleUntil(() -> posted.size() >= 1, 20000));
            List<StreamChargerStation> init = ((StreamResponse) posted.get(0)).chargers;
            assertEquals(5, init.size());
            assertEquals("NOR_00012", init.get(1).uuid);
            assertEquals(1, init.get(1).status);

            // The heartbeat goes out before the status change. If it were posted, index 1 would
            // stop being the raw event and the final size would be 4.
            servers.stream().broadcast("{\"type\":\"status:heartbeat\",\"data\":{}}");
            servers.stream().setStatus("NOR_00027", 1, 1);
            // One status change yields two events in this order: the raw single-connector change,
            // then an update carrying the whole station.
            assertTrue("no status:raw and status:update posted", Device.idleUntil(() -> posted.size() >= 3, 20000));
            StreamResponseRaw raw = (StreamResponseRaw) posted.get(1);
            assertEquals("NOR_00027", raw.chargers.uuid);
            assertEquals(1, raw.chargers.connector);
            assertEquals(1, raw.chargers.status);
            StreamResponseUpdate update = (StreamResponseUpdate) posted.get(2);
            assertEquals("NOR_00027", update.chargers.uuid);
            assertEquals(0, update.chargers.status);
            // Raw connector 1 appears at connectors index 0, so connector numbers start at 1. The
            // station's own status stays 0 while one connector reads 1.
            assertEquals(1, update.chargers.connectors.get(0).status);
            assertEquals(0, update.chargers.connectors.get(2).status);
            assertEquals(3, posted.size());
        } finally {
            // Closes the connection even when an assertion fails.
            socket.disconnect();
        }
    }

    @Test
    public void createMapKeysDownloadedStationsByStreamedUuid() throws Exception {
        Controller c = new Controller("Ladestasjon");
        List<ChargerStation> downloaded;
        try (Reader dump = c.getDataDumpStream("NOR")) {
            downloaded = c.json2responseStream(dump);
        }
        // SWE_00003 is added only to the streamed list. Its absence from the keys shows that
        // createMap keeps only uuids that match a downloaded station.
        List<StreamChargerStation> streamed = c.json2streamResponse(servers.stream().snapshotInit()).chargers;
        StreamChargerStation notDownloaded = new StreamChargerStation();
        notDownloaded.uuid = "SWE_00003";
        streamed.add(notDownloaded);

        Map<String, ChargerStation> map = c.createMap(downloaded, streamed);
        assertEquals(new TreeSet<>(List.of("NOR_00003", "NOR_00012", "NOR_00027", "NOR_00058", "NOR_00071")),
                new TreeSet<>(map.keySet()));
        // The map's value is the downloaded station, so it carries the dump's metadata such as the
        // name.
        assertEquals("Aker Brygge Garasje", map.get("NOR_00012").metadata.name);
    }
}
