// Part of the stand-in servers (station API, persons/vehicles web service, live-status stream control):
// small helpers for the JDK HTTP server they run on.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class Http {

	private Http() {
	}

	/** Query parameters of the request, URL-decoded; the first value of a repeated name wins. */
	static Map<String, String> query(HttpExchange ex) {
		Map<String, String> params = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw == null || raw.isEmpty()) {
			return params;
		}
		// Empty pieces, as from "a=1&&b=2" or a trailing "&", are skipped; a piece without '=' is
		// a name with value "", so "flag" gives flag -> "".
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = decode(eq < 0 ? pair : pair.substring(0, eq));
			String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
			// putIfAbsent keeps the first value, so "id=7&id=9" gives id -> "7".
			params.putIfAbsent(name, value);
		}
		return params;
	}

	static String decode(String s) {
		// URLDecoder turns '+' into a space and %XX escapes into UTF-8 characters; a malformed
		// escape throws IllegalArgumentException out of query.
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	static void sendJson(HttpExchange ex, int status, String json) throws IOException {
		send(ex, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
	}

	static void sendText(HttpExchange ex, int status, String text) throws IOException {
		send(ex, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int status, String contentType, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		// A HEAD answer gets the headers with length -1, meaning no body, and the exchange is
		// closed without writing.
		if (ex.getRequestMethod().equalsIgnoreCase("HEAD")) {
			ex.sendResponseHeaders(status, -1);
			ex.close();
			return;
		}
		// For the JDK server 0 would mean chunked streaming, so an empty body is sent as -1;
		// closing the body stream ends the exchange.
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	static String body(HttpExchange ex) throws IOException {
		// Reads the whole request body into memory.
		return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}
}
