// Stand-in for the live-status stream server (websocket): snapshot:init on connect, status:raw and status:update
// on each status change, over the stand-in's own station data (the real-time stations of stations.json).
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stream status values: connector 0 = available (conn "8" attrvalid 9), 1 = occupied; station 0 when any connector
 * is available, else 1. Client messages are ignored. Any request path is accepted.
 */
public class StatusStream extends WebSocketServer {

	private final StationData data;
	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private final CountDownLatch started = new CountDownLatch(1);
	private volatile Exception startError;

	/** Port 0 binds any free port; read it with getPort() after awaitStarted. */
	public StatusStream(StationData data, int port) {
		super(new InetSocketAddress("127.0.0.1", port));
		this.data = data;
		setReuseAddr(true);
		setDaemon(true);
	}

	/** Waits until the server listens (start() is asynchronous). */
	public void awaitStarted(long timeout, TimeUnit unit) throws IOException, InterruptedException {
		if (!started.await(timeout, unit)) {
			throw new IOException("Status stream did not start in time");
		}
		if (startError != null) {
			throw new IOException("Status stream did not start: " + startError, startError);
		}
	}

	@Override
	public void onStart() {
		started.countDown();
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		conn.send(snapshotInit());
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		// nothing kept per client
	}

	@Override
	public void onMessage(WebSocket conn, String message) {
		// the client's "Hello, world!" and anything else is ignored
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		if (conn == null && started.getCount() > 0) {
			startError = ex;
			started.countDown();
		}
	}

	/** The snapshot:init message for the current state. */
	public String snapshotInit() {
		JsonArray list = new JsonArray();
		synchronized (data) {
			for (JsonObject s : data.realTimeStations()) {
				list.add(stationState(s));
			}
		}
		return message("snapshot:init", list);
	}

	/**
	 * Sets connector connectorIndex (its 1-based key in attr.conn) of the real-time station uuid to status
	 * (0 available, 1 occupied) and broadcasts status:raw, then status:update.
	 * @throws IllegalArgumentException for an unknown real-time station or connector
	 */
	public void setStatus(String uuid, int connectorIndex, int status) {
		String raw;
		String update;
		synchronized (data) {
			long now = System.currentTimeMillis();
			data.setConnectorStatus(uuid, connectorIndex, status, now);
			JsonObject r = new JsonObject();
			r.addProperty("uuid", uuid);
			r.addProperty("connector", connectorIndex);
			r.addProperty("status", status);
			r.addProperty("timestamp", now);
			r.addProperty("error", 0);
			raw = message("status:raw", r);
			update = message("status:update", stationState(data.find(uuid)));
		}
		broadcast(raw);
		broadcast(update);
	}

	private JsonObject stationState(JsonObject station) {
		String uuid = StationData.internationalId(station);
		JsonArray connectors = new JsonArray();
		boolean anyAvailable = false;
		List<Map.Entry<Integer, JsonObject>> conns = StationData.connectors(station);
		for (Map.Entry<Integer, JsonObject> e : conns) {
			boolean available = StationData.attrValId(e.getValue(), "8") == 9;
			anyAvailable |= available;
			JsonObject c = new JsonObject();
			c.addProperty("status", available ? 0 : 1);
			c.addProperty("timestamp", data.timestamp(uuid, e.getKey(), e.getValue()));
			c.addProperty("error", 0);
			connectors.add(c);
		}
		JsonObject s = new JsonObject();
		s.addProperty("uuid", uuid);
		s.addProperty("status", anyAvailable ? 0 : 1);
		s.add("connectors", connectors);
		return s;
	}

	private String message(String type, com.google.gson.JsonElement payload) {
		JsonObject m = new JsonObject();
		m.addProperty("type", type);
		m.add("data", payload);
		return gson.toJson(m);
	}
}
