// Stand-in for the charging-station API server (search.php near/id and datadump.php), answering from the
// stand-in's own station data (stubs/servers/data/stations.json) in the JSON shape of domain.Response, and for its
// station pictures: one plain placeholder picture (stubs/servers/data/station.jpg) for each Image name of the data.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

/** Serves the contexts /api/server/ (the apikey parameter is ignored) and /img/ladestasjonbilder/. */
public final class StationApi implements HttpHandler {

	public static final String CONTEXT = "/api/server/";
	public static final String IMAGES = "/img/ladestasjonbilder/";

	private final StationData data;
	private final File picture;
	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

	public StationApi(StationData data, File picture) {
		this.data = data;
		this.picture = picture;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		if (ex.getRequestURI().getPath().startsWith(IMAGES)) {
			picture(ex);
			return;
		}
		try {
			JsonObject answer = answer(ex);
			if (answer == null) {
				Http.sendText(ex, 400, "Bad request");
			} else {
				Http.sendJson(ex, 200, gson.toJson(answer));
			}
		} catch (RuntimeException e) {
			Http.sendText(ex, 500, "Error: " + e);
		}
	}

	/** The answer, or null for a request this API does not know (400). */
	private JsonObject answer(HttpExchange ex) {
		String method = ex.getRequestMethod();
		if (!method.equalsIgnoreCase("GET") && !method.equalsIgnoreCase("HEAD")) {
			return null;
		}
		String file = ex.getRequestURI().getPath().substring(CONTEXT.length());
		Map<String, String> q = Http.query(ex);
		if (file.equals("search.php")) {
			if (q.containsKey("action") && !"search".equals(q.get("action"))) {
				return null;
			}
			String type = q.get("type");
			if ("near".equals(type)) {
				try {
					double lat = Double.parseDouble(q.get("lat"));
					double lon = Double.parseDouble(q.get("long"));
					double distance = Double.parseDouble(q.get("distance"));
					int limit = Integer.parseInt(q.get("limit"));
					if (Double.isNaN(lat) || Double.isNaN(lon) || Double.isNaN(distance)) {
						return null;
					}
					return data.near(lat, lon, distance, limit);
				} catch (NumberFormatException | NullPointerException e) {
					return null;
				}
			}
			if ("id".equals(type)) {
				String id = q.get("id");
				return id == null ? null : data.byId(id);
			}
			return null;
		}
		if (file.equals("datadump.php")) {
			String country = q.get("countrycode");
			String format = q.get("format");
			if (country == null || (format != null && !format.equalsIgnoreCase("json"))) {
				return null;
			}
			return data.byCountry(country);
		}
		return null;
	}

	/** GET IMAGES + name: the placeholder picture when a station of the data names it, else 404. */
	private void picture(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring(IMAGES.length());
		if (!ex.getRequestMethod().equalsIgnoreCase("GET") || !data.hasImage(name)) {
			Http.sendText(ex, 404, "No picture " + name);
			return;
		}
		Http.send(ex, 200, "image/jpeg", Files.readAllBytes(picture.toPath()));
	}
}
