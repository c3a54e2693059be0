package com.rentelix.android.elbil.domain;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rentelix.android.elbil.Ladestasjon;
import com.rentelix.android.elbil.R;
import com.rentelix.android.elbil.websocket.init.StreamChargerStation;
import com.rentelix.android.elbil.websocket.init.StreamResponse;
import com.rentelix.android.elbil.websocket.raw.StreamResponseRaw;
import com.rentelix.android.elbil.websocket.update.StreamResponseUpdate;
import com.rentelix.android.elbil.webservice.PersonResult;
import com.rentelix.android.elbil.webservice.SearchOwnerResult;
import com.rentelix.android.elbil.webservice.VehicleResult;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The app's logic outside the screens: the station API, the persons/vehicles web service, the
 * downloaded country lists and the favourites on the device, parsing of the live-status stream and
 * the texts shown for a station.
 */
public class Controller {

	private static final String API_KEY = "YOUR_API_KEY";
	/**
	 * The paid version; goPro opens its market page. Only its presence on the device makes isPro
	 * true.
	 */
	private static final String PRO_PACKAGE = "com.example.android.elbil.full";
	/**
	 * One private file per country: "chargerstations_NOR" etc.
	 */
	private static final String LIST_FILE_PREFIX = "chargerstations_";
	/**
	 * The favourites: a serialized ArrayList of ChargerStation, absent while none are stored.
	 */
	private static final String FAVORITES_FILE = "favorites";
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	private final String tag;
	/**
	 * Skips DateFormat fields (Station.dfOutput, a formatter made on demand and never in the
	 * JSON): Gson cannot look into java.text classes on newer JVMs.
	 */
	private final Gson gson = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
		@Override
		public boolean shouldSkipField(FieldAttributes field) {
			return DateFormat.class.isAssignableFrom(field.getDeclaredClass());
		}

		@Override
		public boolean shouldSkipClass(Class<?> clazz) {
			return false;
		}
	}).create();

	public Controller(String tag) {
		this.tag = tag;
	}

	/* Static helpers */

	/**
	 * True only when the paid package is installed on the device.
	 */
	public static boolean isPro(Context context) {
		try {
			context.getPackageManager().getPackageInfo(PRO_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Live data (real-time station fresh from the API, which is when a distance is known) gives
	 * "available of total"; otherwise only the number of charging points.
	 */
	public static String createStationText(boolean hasDistance, boolean isRealTime, int available, int total, Context context) {
		if (isRealTime && hasDistance) {
			return context.getString(R.string.statusTextFresh, available, total);
		} else {
			return context.getString(R.string.statusTextPoints, total);
		}
	}

	/**
	 * Negative (-1: unknown) gives "". Below 1000 m: "850 m". Below 10 km: one decimal with a
	 * comma, "1,5 km". From 10 km: whole kilometres, "12 km". Rounded to nearest.
	 */
	public static String createDistanceText(int metres) {
		if (metres < 0) {
			return "";
		}
		if (metres < 1000) {
			return metres + " m";
		}
		long tenths = Math.round(metres / 100.0);
		if (tenths < 100) {
			return (tenths / 10) + "," + (tenths % 10) + " km";
		}
		return Math.round(metres / 1000.0) + " km";
	}

	/**
	 * The distinct connector types (trans of each connector's "4" attribute) in key order, joined
	 * by ", ". Null or no known types gives "".
	 */
	public static String createStationConnectorsText(Connector connectors) {
		if (connectors == null) {
			return "";
		}
		Set<String> types = new LinkedHashSet<String>();
		for (Station station : connectors.getConnectors()) {
			if (station != null && station.connector != null && station.connector.trans != null
					&& station.connector.trans.trim().length() > 0) {
				types.add(station.connector.trans.trim());
			}
		}
		StringBuilder sb = new StringBuilder();
		for (String type : types) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(type);
		}
		return sb.toString();
	}

	/**
	 * Display text from HTML-ish input: null gives "", <br> variants become newlines, other tags
	 * are removed, entities are decoded, and the result is trimmed.
	 */
	public static String cleanText(String text) {
		if (text == null) {
			return "";
		}
		String result = text.replaceAll("(?i)<br\\s*/?>", "\n");
		result = result.replaceAll("<[^>]*>", "");
		result = Tools.htmlDecode(result);
		return result.trim();
	}

	/* Downloaded country lists */

	public List<String> getCountryCodes() {
		return new ArrayList<String>(Arrays.asList("NOR", "SWE", "FIN", "DAN"));
	}

	public String getListFileName(String countryCode) {
		return LIST_FILE_PREFIX + countryCode;
	}

	public boolean listExistsOnDisk(Context context, String countryCode) {
		return context.getFileStreamPath(getListFileName(countryCode)).exists();
	}

	/**
	 * The list file's modification time, or null when the country is not downloaded.
	 */
	public Date getDateDownloaded(Context context, String countryCode) {
		File file = context.getFileStreamPath(getListFileName(countryCode));
		if (!file.exists()) {
			return null;
		}
		return new Date(file.lastModified());
	}

	public String formatDateMedium(Date date) {
		return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
	}

	/**
	 * True when date lies more than days days back in time.
	 */
	public boolean longerThan(Date date, int days) {
		return System.currentTimeMillis() - date.getTime() > days * 24L * 60 * 60 * 1000;
	}

	/**
	 * Writes the list to the country's private file. False (and no file left behind) on failure
	 * or a null list.
	 */
	public boolean saveList(List<ChargerStation> list, Context context, String countryCode) {
		if (list == null) {
			Log.e(tag, "saveList: no list to save for " + countryCode);
			return false;
		}
		return writeObject(context, getListFileName(countryCode), new ArrayList<ChargerStation>(list));
	}

	/**
	 * Reads the country's private file; null when it is missing or unreadable.
	 */
	@SuppressWarnings("unchecked")
	public List<ChargerStation> loadList(Context context, String countryCode) {
		return (List<ChargerStation>) readObject(context, getListFileName(countryCode));
	}

	/**
	 * All downloaded stations: per country the memory cache first, else the file (which is then
	 * cached). Empty, not null, when nothing is downloaded.
	 */
	public List<ChargerStation> loadFromCacheOrFile(Ladestasjon appState) {
		List<ChargerStation> list = new ArrayList<ChargerStation>();
		for (String countryCode : getCountryCodes()) {
			if (appState.hasChargerStationCached(countryCode)) {
				Log.d(tag, "Reading stations from memory cache! " + countryCode);
				list.addAll(appState.getChargerStationCache(countryCode));
			} else {
				List<ChargerStation> localList = null;
				if (listExistsOnDisk(appState, countryCode)) {
					Log.d(tag, "Local list file exists, reading " + countryCode);
					localList = loadList(appState, countryCode);
				}
				if (localList != null) {
					appState.setChargerStationCache(countryCode, localList);
					list.addAll(localList);
				} else {
					Log.d(tag, "Could not find local list " + countryCode);
				}
			}
		}
		return list;
	}

	/* Station API */

	private static String stationApi() {
		return System.getProperty("elbil.stationApi", "https://nobil.no/api/server/");
	}

	/**
	 * The country's data dump as UTF-8 text; the caller closes it. IOException unless HTTP 200.
	 */
	public Reader getDataDumpStream(String countryCode) throws IOException {
		String url = stationApi() + "datadump.php?apikey=" + API_KEY + "&countrycode=" + encode(countryCode) + "&format=json";
		return request(url, null);
	}

	/**
	 * The chargers of a Response read from the reader; null when the reply has none.
	 */
	public List<ChargerStation> json2responseStream(Reader reader) {
		Response response = gson.fromJson(reader, Response.class);
		return response != null ? response.chargers : null;
	}

	/**
	 * Up to limit stations within distance metres, nearest first, each with its distance.
	 */
	public List<ChargerStation> getNearestChargerStations(double lat, double lon, String distance, String limit) throws IOException {
		String url = stationApi() + "search.php?apikey=" + API_KEY + "&apiversion=3&action=search&type=near&lat="
				+ BigDecimal.valueOf(lat).toPlainString() + "&long=" + BigDecimal.valueOf(lon).toPlainString() + "&distance=" + encode(distance) + "&limit=" + encode(limit);
		Response response = fetch(url, null, Response.class);
		return response != null ? response.chargers : null;
	}

	/**
	 * A fresh copy of one station; null when the API knows no such station.
	 */
	public ChargerStation getChargerStationDump(String internationalId) throws IOException {
		String url = stationApi() + "search.php?apikey=" + API_KEY + "&apiversion=3&action=search&type=id&id=" + encode(internationalId);
		Response response = fetch(url, null, Response.class);
		if (response == null || response.chargers == null || response.chargers.isEmpty()) {
			Log.d(tag, "No station found for " + internationalId);
			return null;
		}
		return response.chargers.get(0);
	}

	/**
	 * A new list of the stations the map would draw under these switches (see
	 * MyMapActivity.getMarkerColor): a present connector type that is shown, or no known type and
	 * showOthers. Stations without connector data are dropped. Null gives null.
	 */
	public List<ChargerStation> filterList(List<ChargerStation> list, boolean showSchuko, boolean showType2andSchuko,
			boolean showCHAdeMO, boolean showType2, boolean showTesla, boolean showOthers,
			boolean showComboPlusCHAdeMO, boolean showCCSCombo) {
		if (list == null) {
			return null;
		}
		List<ChargerStation> result = new ArrayList<ChargerStation>();
		for (ChargerStation cs : list) {
			if (cs == null || cs.attributes == null || cs.attributes.connectors == null) {
				Log.e(tag, "filterList: station without connectors dropped");
				continue;
			}
			Connector conn = cs.attributes.connectors;
			boolean hasFoundType = false;
			boolean shown = false;
			if (conn.isOneOrMoreSchuko()) {
				hasFoundType = true;
				shown |= showSchuko;
			}
			if (conn.isOneOrMoreType2AndSchuko()) {
				hasFoundType = true;
				shown |= showType2andSchuko;
			}
			if (conn.isOneOrMoreComboPlusCHAdeMO()) {
				hasFoundType = true;
				shown |= showComboPlusCHAdeMO;
			}
			if (conn.isOneOrMoreCHAdeMO()) {
				hasFoundType = true;
				shown |= showCHAdeMO;
			}
			if (conn.isOneOrMoreType2()) {
				hasFoundType = true;
				shown |= showType2;
			}
			if (conn.isOneOrMoreTesla()) {
				hasFoundType = true;
				shown |= showTesla;
			}
			if (conn.isOneOrMoreCCSCombo()) {
				hasFoundType = true;
				shown |= showCCSCombo;
			}
			if (shown || (!hasFoundType && showOthers)) {
				result.add(cs);
			}
		}
		return result;
	}

	/* Favourites, stored in a private file */

	/**
	 * The stored favourites; null while none are stored.
	 */
	@SuppressWarnings("unchecked")
	public List<ChargerStation> getFavoriteChargerStations(Context context) {
		if (!context.getFileStreamPath(FAVORITES_FILE).exists()) {
			return null;
		}
		List<ChargerStation> list = (List<ChargerStation>) readObject(context, FAVORITES_FILE);
		return list != null && !list.isEmpty() ? list : null;
	}

	public boolean isFavorite(Context context, ChargerStation cs) {
		return indexOfFavorite(getFavoriteChargerStations(context), cs) >= 0;
	}

	/**
	 * Stores cs (replacing a stored copy with the same international id). False when it could not
	 * be saved.
	 */
	public boolean addFavoriteChargerStation(Context context, ChargerStation cs) {
		if (cs == null || cs.metadata == null || cs.metadata.International_id == null) {
			return false;
		}
		List<ChargerStation> list = getFavoriteChargerStations(context);
		ArrayList<ChargerStation> favorites = list != null ? new ArrayList<ChargerStation>(list) : new ArrayList<ChargerStation>();
		int index = indexOfFavorite(favorites, cs);
		if (index >= 0) {
			favorites.set(index, cs);
		} else {
			favorites.add(cs);
		}
		return writeObject(context, FAVORITES_FILE, favorites);
	}

	/**
	 * Removes the favourite with cs's international id. False when it was not stored or the change
	 * could not be saved. The file goes away with the last favourite.
	 */
	public boolean removeFavoriteChargerStation(Context context, ChargerStation cs) {
		List<ChargerStation> list = getFavoriteChargerStations(context);
		int index = indexOfFavorite(list, cs);
		if (index < 0) {
			return false;
		}
		ArrayList<ChargerStation> favorites = new ArrayList<ChargerStation>(list);
		favorites.remove(index);
		if (favorites.isEmpty()) {
			return context.deleteFile(FAVORITES_FILE);
		}
		return writeObject(context, FAVORITES_FILE, favorites);
	}

	private int indexOfFavorite(List<ChargerStation> list, ChargerStation cs) {
		if (list == null || cs == null || cs.metadata == null || cs.metadata.International_id == null) {
			return -1;
		}
		for (int i = 0; i < list.size(); i++) {
			ChargerStation fav = list.get(i);
			if (fav != null && fav.metadata != null && cs.metadata.International_id.equals(fav.metadata.International_id)) {
				return i;
			}
		}
		return -1;
	}

	public DateController getDateController() {
		return new DateController();
	}

	/* Web service for persons and vehicles */

	private static String webService() {
		return System.getProperty("elbil.webService", "http://YOUR-WEBSERVICE-HOST/Service.svc/");
	}

	/**
	 * The person with this email, or null (also for a null email).
	 */
	public Person getPersonOnEmail(String email) throws IOException {
		if (email == null) {
			return null;
		}
		PersonResponse response = fetch(webService() + "getPersonOnEmail/" + encode(email), null, PersonResponse.class);
		return response != null ? response.getPersonOnEmailResult : null;
	}

	public Person getPerson(int id) throws IOException {
		PersonResult result = fetch(webService() + "getPerson/" + id, null, PersonResult.class);
		return result != null ? result.person : null;
	}

	public Vehicle getVehicle(int id) throws IOException {
		VehicleResult result = fetch(webService() + "getVehicle/" + id, null, VehicleResult.class);
		return result != null ? result.vehicle : null;
	}

	public List<Vehicle> getVehiclesOnPerson(int personId) throws IOException {
		VehicleListResponse response = fetch(webService() + "getVehiclesOnPerson/" + personId, null, VehicleListResponse.class);
		return response != null ? response.getVehiclesOnPersonResult : null;
	}

	/**
	 * The owner of the vehicle with this registration number, or null.
	 */
	public Person searchOwner(String reg) throws IOException {
		SearchOwnerResult result = fetch(webService() + "searchOwner/" + encode(reg), null, SearchOwnerResult.class);
		return result != null ? result.person : null;
	}

	/**
	 * True when the service accepted the person (Id -1: new).
	 */
	public boolean syncPerson(Person person) throws IOException {
		return syncResult(fetch(webService() + "syncPerson", gson.toJson(person), JsonObject.class), "syncPersonResult");
	}

	/**
	 * True when the service accepted the vehicle (Id -1: new).
	 */
	public boolean syncVehicle(Vehicle vehicle) throws IOException {
		return syncResult(fetch(webService() + "syncVehicle", gson.toJson(vehicle), JsonObject.class), "syncVehicleResult");
	}

	private boolean syncResult(JsonObject reply, String key) {
		if (reply == null) {
			return false;
		}
		JsonElement result = reply.get(key);
		boolean accepted = result != null && result.isJsonPrimitive() && result.getAsBoolean();
		Log.d(tag, key + ": " + accepted);
		return accepted;
	}

	/* Live-status stream */

	public StreamResponse json2streamResponse(String json) {
		return gson.fromJson(json, StreamResponse.class);
	}

	public StreamResponseRaw json2streamResponseStatusRaw(String json) {
		return gson.fromJson(json, StreamResponseRaw.class);
	}

	public StreamResponseUpdate json2streamResponseStatusUpdate(String json) {
		return gson.fromJson(json, StreamResponseUpdate.class);
	}

	/**
	 * The downloaded stations that are in the stream, keyed by uuid (= International_id).
	 */
	public HashMap<String, ChargerStation> createMap(List<ChargerStation> complete, List<StreamChargerStation> streamed) {
		HashMap<String, ChargerStation> map = new HashMap<String, ChargerStation>();
		if (complete == null || streamed == null) {
			return map;
		}
		HashMap<String, ChargerStation> byId = new HashMap<String, ChargerStation>();
		for (ChargerStation cs : complete) {
			if (cs != null && cs.metadata != null && cs.metadata.International_id != null) {
				byId.put(cs.metadata.International_id, cs);
			}
		}
		for (StreamChargerStation s : streamed) {
			if (s != null && s.uuid != null && byId.containsKey(s.uuid)) {
				map.put(s.uuid, byId.get(s.uuid));
			}
		}
		Log.d(tag, "createMap: " + map.size() + " of " + streamed.size() + " streamed stations matched");
		return map;
	}

	/* Plumbing */

	/**
	 * URL-encodes one path or query part (UTF-8, space as %20).
	 */
	private static String encode(String value) throws IOException {
		return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
	}

	/**
	 * GET (body null) or POST of a JSON body; the reply as UTF-8 text. IOException unless HTTP
	 * 200.
	 */
	private Reader request(String url, String body) throws IOException {
		Log.d(tag, (body == null ? "GET " : "POST ") + url);
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setRequestProperty("Accept", "application/json");
		if (body != null) {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			try {
				out.write(body.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		}
		int status = conn.getResponseCode();
		if (status != HttpURLConnection.HTTP_OK) {
			conn.disconnect();
			throw new IOException("HTTP " + status + " from " + url);
		}
		return new InputStreamReader(conn.getInputStream(), "UTF-8");
	}

	private <T> T fetch(String url, String body, Class<T> type) throws IOException {
		Reader reader = request(url, body);
		try {
			return gson.fromJson(reader, type);
		} catch (RuntimeException e) {
			throw new IOException("Unreadable reply from " + url, e);
		} finally {
			reader.close();
		}
	}

	/**
	 * Serializes object into a private file; on failure the file is removed and false returned.
	 */
	private boolean writeObject(Context context, String fileName, Object object) {
		ObjectOutputStream out = null;
		try {
			out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
			out.writeObject(object);
			out.close();
			out = null;
			Log.d(tag, "Saved " + fileName);
			return true;
		} catch (Exception e) {
			Log.e(tag, "Could not save " + fileName, e);
			closeQuietly(out);
			context.deleteFile(fileName);
			return false;
		}
	}

	/**
	 * The object in a private file; null when it is missing or unreadable.
	 */
	private Object readObject(Context context, String fileName) {
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(context.openFileInput(fileName));
			return in.readObject();
		} catch (Exception e) {
			Log.e(tag, "Could not read " + fileName, e);
			return null;
		} finally {
			closeQuietly(in);
		}
	}

	private void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				Log.d(tag, "close failed: " + e.getMessage());
			}
		}
	}
}
