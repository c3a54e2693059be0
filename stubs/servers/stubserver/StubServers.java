// Starts the stand-ins for the app's servers on 127.0.0.1: the charging-station API (/api/server/) and its station
// pictures (/img/ladestasjonbilder/), the persons/vehicles web service (/ws/) and the stream control path
// (/stream/status) on one HTTP port, and the live-status stream (websocket) on another.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class StubServers {

	/** Relative to the working directory, the project root. */
	public static final String DATA_FILE = "stubs/servers/data/stations.json";
	/** The placeholder station picture, beside the data file. */
	public static final String PICTURE = "station.jpg";

	private final HttpServer http;
	private final ExecutorService executor;
	private final StatusStream stream;

	private StubServers(HttpServer http, ExecutorService executor, StatusStream stream) {
		this.http = http;
		this.executor = executor;
		this.stream = stream;
	}

	/** Ports 0 = any free port; data from stubs/servers/data/stations.json. */
	public static StubServers start(int httpPort, int wsPort) throws IOException {
		return start(httpPort, wsPort, new File(DATA_FILE));
	}

	public static StubServers start(int httpPort, int wsPort, File dataFile) throws IOException {
		StationData data = StationData.load(dataFile);
		StatusStream stream = new StatusStream(data, wsPort);
		stream.start();
		try {
			stream.awaitStarted(20, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			stopQuietly(stream);
			throw new IOException("Interrupted while starting the status stream", e);
		} catch (IOException e) {
			stopQuietly(stream);
			throw e;
		}
		HttpServer http;
		try {
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		} catch (IOException e) {
			stopQuietly(stream);
			throw e;
		}
		ExecutorService executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-http");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(executor);
		StationApi api = new StationApi(data, new File(dataFile.getParentFile(), PICTURE));
		http.createContext(StationApi.CONTEXT, api);
		http.createContext(StationApi.IMAGES, api);
		http.createContext(WebService.CONTEXT, new WebService());
		http.createContext("/stream/status", ex -> streamStatus(ex, stream));
		http.start();
		return new StubServers(http, executor, stream);
	}

	/** GET or POST /stream/status?uuid=U&connector=I&status=S -> StatusStream.setStatus. */
	private static void streamStatus(HttpExchange ex, StatusStream stream) throws IOException {
		String method = ex.getRequestMethod();
		if (!method.equalsIgnoreCase("GET") && !method.equalsIgnoreCase("POST")) {
			Http.sendText(ex, 405, "GET or POST");
			return;
		}
		Map<String, String> q = Http.query(ex);
		int connector;
		int status;
		try {
			connector = Integer.parseInt(q.get("connector"));
			status = Integer.parseInt(q.get("status"));
		} catch (NumberFormatException e) {
			Http.sendText(ex, 400, "connector and status must be numbers");
			return;
		}
		if (q.get("uuid") == null) {
			Http.sendText(ex, 400, "uuid missing");
			return;
		}
		try {
			stream.setStatus(q.get("uuid"), connector, status);
		} catch (IllegalArgumentException e) {
			Http.sendText(ex, 404, e.getMessage());
			return;
		}
		Http.sendText(ex, 200, "OK");
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	public int wsPort() {
		return stream.getPort();
	}

	public StatusStream stream() {
		return stream;
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
		stopQuietly(stream);
	}

	private static void stopQuietly(StatusStream stream) {
		try {
			stream.stop(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Points the app's server settings (system properties) at these servers. */
	public void pointAppHere() {
		System.setProperty("elbil.stationApi", "http://127.0.0.1:" + httpPort() + "/api/server/");
		System.setProperty("elbil.images", "http://127.0.0.1:" + httpPort() + StationApi.IMAGES);
		System.setProperty("elbil.webService", "http://127.0.0.1:" + httpPort() + "/ws/");
		System.setProperty("elbil.stream", "ws://127.0.0.1:" + wsPort() + "/api/v1/stream?apikey=YOUR_API_KEY");
	}

	/** Manual runs: StubServers [httpPort [wsPort]] (defaults 8089 and 8090); runs until killed. */
	public static void main(String[] args) throws Exception {
		int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		int wsPort = args.length > 1 ? Integer.parseInt(args[1]) : 8090;
		StubServers servers = start(httpPort, wsPort);
		System.out.println("Station API:   http://127.0.0.1:" + servers.httpPort() + "/api/server/");
		System.out.println("Pictures:      http://127.0.0.1:" + servers.httpPort() + StationApi.IMAGES);
		System.out.println("Web service:   http://127.0.0.1:" + servers.httpPort() + "/ws/");
		System.out.println("Stream:        ws://127.0.0.1:" + servers.wsPort() + "/api/v1/stream?apikey=YOUR_API_KEY");
		System.out.println("Stream status: http://127.0.0.1:" + servers.httpPort() + "/stream/status?uuid=U&connector=I&status=S");
		System.out.flush();
		new CountDownLatch(1).await();
	}
}
