// Starts the stand-in for the Firebase realtime database (station comments): the npm package firebase-server from
// stubs/firebase (run `npm ci` there first) as a child process on 127.0.0.1 and a free port.
package stubserver;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class FirebaseServer {

	/** Relative to the working directory, the project root. */
	public static final String BIN = "stubs/firebase/node_modules/.bin/firebase-server";

	private final Process process;
	private final int port;

	private FirebaseServer(Process process, int port) {
		this.process = process;
		this.port = port;
	}

	/** Starts the server and waits (at most about 20 s) until its port accepts connections. */
	public static FirebaseServer start() throws IOException {
		if (!new File(BIN).exists()) {
			throw new IOException(BIN + " missing: run npm ci in stubs/firebase");
		}
		int port;
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = s.getLocalPort();
		}
		File log = new File("target/firebase-server.log");
		log.getParentFile().mkdirs();
		ProcessBuilder pb = new ProcessBuilder("node", BIN, "-p", String.valueOf(port), "-a", "127.0.0.1",
				"-n", "127.0.0.1:" + port);
		pb.redirectErrorStream(true);
		pb.redirectOutput(ProcessBuilder.Redirect.appendTo(log));
		Process process = pb.start();
		FirebaseServer server = new FirebaseServer(process, port);
		long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			try (Socket s = new Socket()) {
				s.connect(new InetSocketAddress("127.0.0.1", port), 500);
				return server;
			} catch (IOException notYet) {
				if (!process.isAlive()) {
					throw new IOException("firebase-server exited with " + process.exitValue() + ", see " + log);
				}
				if (System.currentTimeMillis() > deadline) {
					server.stop();
					throw new IOException("firebase-server did not listen on port " + port + " in time, see " + log);
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					server.stop();
					throw new IOException("Interrupted while starting firebase-server", e);
				}
			}
		}
	}

	public int port() {
		return port;
	}

	public String url() {
		return "http://127.0.0.1:" + port + "/";
	}

	/** Points the app's Firebase setting (system property elbil.firebase) at this server. */
	public void pointAppHere() {
		System.setProperty("elbil.firebase", url());
	}

	/** Ends the process and its children. */
	public void stop() {
		process.descendants().forEach(ProcessHandle::destroy);
		process.destroy();
		try {
			if (!process.waitFor(5, java.util.concurrent.TimeUnit.SECONDS)) {
				process.descendants().forEach(ProcessHandle::destroyForcibly);
				process.destroyForcibly();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			process.destroyForcibly();
		}
	}
}
