// Stand-in for the charging-station servers' data (station API and live-status stream): loads the stand-in's own
// station list from stubs/servers/data/stations.json and answers the queries both stand-in servers need.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StationData {

	public static final double EARTH_RADIUS_M = 6371000.0;

	private static final Gson GSON = new Gson();
	private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");

	private final JsonObject root;
	private final List<JsonObject> stations = new ArrayList<>();
	/** Exact time (ms) of the last status change per "uuid#connector", set by setConnectorStatus. */
	private final Map<String, Long> changed = new HashMap<>();
	private final long loadedAt = System.currentTimeMillis();

	private StationData(JsonObject root) {
		this.root = root;
		JsonArray list = root.getAsJsonArray("chargerstations");
		if (list != null) {
			for (JsonElement e : list) {
				stations.add(e.getAsJsonObject());
			}
		}
	}

	public static StationData load(File file) throws IOException {
		try (Reader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			JsonObject root = GSON.fromJson(r, JsonObject.class);
			if (root == null) {
				throw new IOException("Empty station file " + file);
			}
			return new StationData(root);
		} catch (RuntimeException e) {
			throw new IOException("Cannot read station file " + file + ": " + e, e);
		}
	}

	/** Great-circle distance in metres (haversine). */
	public static double distance(double lat1, double lon1, double lat2, double lon2) {
		double p1 = Math.toRadians(lat1);
		double p2 = Math.toRadians(lat2);
		double dp = Math.toRadians(lat2 - lat1);
		double dl = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dp / 2) * Math.sin(dp / 2)
				+ Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 2 * EARTH_RADIUS_M * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** csmd.Position "(lat,lon)" as {lat, lon}, or null when absent or unreadable. */
	static double[] position(JsonObject station) {
		JsonElement p = csmd(station).get("Position");
		if (p == null || p.isJsonNull()) {
			return null;
		}
		String[] parts = p.getAsString().replace("(", "").replace(")", "").split(",");
		if (parts.length != 2) {
			return null;
		}
		try {
			return new double[] { Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()) };
		} catch (NumberFormatException e) {
			return null;
		}
	}

	static JsonObject csmd(JsonObject station) {
		return station.getAsJsonObject("csmd");
	}

	static String internationalId(JsonObject station) {
		JsonElement id = csmd(station).get("International_id");
		return id == null || id.isJsonNull() ? null : id.getAsString();
	}

	/** attr.conn as key -> connector object, in numeric key order. */
	static List<Map.Entry<Integer, JsonObject>> connectors(JsonObject station) {
		List<Map.Entry<Integer, JsonObject>> list = new ArrayList<>();
		JsonObject attr = station.getAsJsonObject("attr");
		JsonObject conn = attr == null ? null : attr.getAsJsonObject("conn");
		if (conn != null) {
			for (Map.Entry<String, JsonElement> e : conn.entrySet()) {
				list.add(Map.entry(Integer.parseInt(e.getKey()), e.getValue().getAsJsonObject()));
			}
		}
		list.sort(Map.Entry.comparingByKey());
		return list;
	}

	static int attrValId(JsonObject attrs, String key) {
		if (attrs == null || !attrs.has(key) || !attrs.get(key).isJsonObject()) {
			return 0;
		}
		JsonElement v = attrs.getAsJsonObject(key).get("attrvalid");
		return v == null || v.isJsonNull() ? 0 : v.getAsInt();
	}

	static boolean isRealTime(JsonObject station) {
		JsonObject attr = station.getAsJsonObject("attr");
		return attr != null && attrValId(attr.getAsJsonObject("st"), "21") == 1;
	}

	/** The whole answer in domain.Response's shape around the given stations (copied). */
	private JsonObject response(List<JsonObject> list) {
		JsonObject r = new JsonObject();
		for (String key : new String[] { "apiver", "Provider", "Rights" }) {
			if (root.has(key)) {
				r.add(key, root.get(key).deepCopy());
			}
		}
		JsonArray arr = new JsonArray();
		for (JsonObject s : list) {
			arr.add(s.deepCopy());
		}
		r.add("chargerstations", arr);
		return r;
	}

	/** Stations within maxDistance metres of (lat,lon), nearest first, at most limit, each with csmd.distance. */
	public synchronized JsonObject near(double lat, double lon, double maxDistance, int limit) {
		List<Object[]> found = new ArrayList<>();
		for (JsonObject s : stations) {
			double[] pos = position(s);
			if (pos == null) {
				continue;
			}
			double d = distance(lat, lon, pos[0], pos[1]);
			if (d <= maxDistance) {
				found.add(new Object[] { d, s });
			}
		}
		found.sort(Comparator.comparingDouble(o -> (Double) o[0]));
		JsonObject r = response(new ArrayList<>());
		JsonArray arr = r.getAsJsonArray("chargerstations");
		for (int i = 0; i < found.size() && i < limit; i++) {
			JsonObject copy = ((JsonObject) found.get(i)[1]).deepCopy();
			csmd(copy).addProperty("distance", String.valueOf(Math.round((Double) found.get(i)[0])));
			arr.add(copy);
		}
		return r;
	}

	/** The station with that International_id in the list, or an empty list. */
	public synchronized JsonObject byId(String id) {
		List<JsonObject> list = new ArrayList<>();
		JsonObject s = find(id);
		if (s != null) {
			list.add(s);
		}
		return response(list);
	}

	/** All stations of that country (csmd.Land_code). */
	public synchronized JsonObject byCountry(String countryCode) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonObject s : stations) {
			JsonElement lc = csmd(s).get("Land_code");
			if (lc != null && !lc.isJsonNull() && lc.getAsString().equalsIgnoreCase(countryCode)) {
				list.add(s);
			}
		}
		return response(list);
	}

	/** True when a station of the data names this picture (csmd.Image; "Kommer" names none). */
	public synchronized boolean hasImage(String name) {
		if ("Kommer".equals(name)) {
			return false;
		}
		for (JsonObject s : stations) {
			JsonElement image = csmd(s).get("Image");
			if (image != null && !image.isJsonNull() && image.getAsString().equals(name)) {
				return true;
			}
		}
		return false;
	}

	synchronized JsonObject find(String internationalId) {
		for (JsonObject s : stations) {
			if (internationalId != null && internationalId.equals(internationalId(s))) {
				return s;
			}
		}
		return null;
	}

	/** The real-time stations (attr.st."21".attrvalid == 1), in file order. Callers lock on this object. */
	synchronized List<JsonObject> realTimeStations() {
		List<JsonObject> list = new ArrayList<>();
		for (JsonObject s : stations) {
			if (isRealTime(s)) {
				list.add(s);
			}
		}
		return list;
	}

	/** Time of the connector's last status: the last change made here, else its "16" time stamp, else load time. */
	synchronized long timestamp(String uuid, int key, JsonObject connector) {
		Long t = changed.get(uuid + "#" + key);
		if (t != null) {
			return t;
		}
		JsonElement ts = connector.has("16") && connector.get("16").isJsonObject()
				? connector.getAsJsonObject("16").get("attrval") : null;
		if (ts != null && !ts.isJsonNull() && !ts.getAsString().isEmpty()) {
			try {
				return OffsetDateTime.parse(ts.getAsString().replace("GMT", "")).toInstant().toEpochMilli();
			} catch (RuntimeException e) {
				// fall through to load time
			}
		}
		return loadedAt;
	}

	/**
	 * Sets connector key of station uuid to the stream status (0 available, 1 occupied, else unknown): updates its
	 * "8" connector status and "16" time stamp and the station's Available_charging_points.
	 * @throws IllegalArgumentException for an unknown real-time station or connector key
	 */
	synchronized void setConnectorStatus(String uuid, int key, int status, long millis) {
		JsonObject s = find(uuid);
		if (s == null || !isRealTime(s)) {
			throw new IllegalArgumentException("Unknown real-time station " + uuid);
		}
		JsonObject connector = null;
		for (Map.Entry<Integer, JsonObject> e : connectors(s)) {
			if (e.getKey() == key) {
				connector = e.getValue();
			}
		}
		if (connector == null) {
			throw new IllegalArgumentException("Unknown connector " + key + " of " + uuid);
		}
		int valid = status == 0 ? 9 : status == 1 ? 10 : 0;
		String trans = status == 0 ? "Ledig" : status == 1 ? "Opptatt" : "Ukjent";
		String val = status == 0 ? "Available" : status == 1 ? "Occupied" : "Unknown";
		connector.add("8", attribute(8, "Connector status", valid, trans, val));
		String stamp = STAMP.format(Instant.ofEpochMilli(millis).atZone(ZoneId.of("Europe/Oslo")));
		connector.add("16", attribute(16, "Time stamp", 0, "", stamp));
		changed.put(uuid + "#" + key, millis);
		int available = 0;
		for (Map.Entry<Integer, JsonObject> e : connectors(s)) {
			if (attrValId(e.getValue(), "8") == 9) {
				available++;
			}
		}
		csmd(s).addProperty("Available_charging_points", available);
	}

	private static JsonObject attribute(int typeId, String name, int validId, String trans, String val) {
		JsonObject a = new JsonObject();
		a.addProperty("attrtypeid", typeId);
		a.addProperty("attrname", name);
		a.addProperty("attrvalid", validId);
		a.addProperty("trans", trans);
		a.addProperty("attrval", val);
		return a;
	}
}
