// Stand-in for Autobahn's (de.tavendo.autobahn) WebSocketConnection: hands on to Java-WebSocket's client
// (org.java_websocket) and posts every handler call to the main thread. Text sent before the connection is
// open is dropped. Not the real library.
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.net.URISyntaxException;

public class WebSocketConnection {

    private WebSocketClient client;

    public void connect(String wsUri, final WebSocketHandler handler) throws WebSocketException {
        URI uri;
        try {
            uri = new URI(wsUri);
        } catch (URISyntaxException | NullPointerException e) {
            throw new WebSocketException("Invalid WebSocket URI: " + wsUri);
        }
        if (!("ws".equals(uri.getScheme()) || "wss".equals(uri.getScheme())) || uri.getHost() == null) {
            throw new WebSocketException("Invalid WebSocket URI: " + wsUri);
        }

        final Handler mainThread = new Handler(Looper.getMainLooper());
        if (client != null) {
            client.close();
        }
        client = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onOpen();
                    }
                });
            }

            @Override
            public void onMessage(final String message) {
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onTextMessage(message);
                    }
                });
            }

            @Override
            public void onClose(final int code, final String reason, boolean remote) {
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onClose(code, reason);
                    }
                });
            }

            @Override
            public void onError(Exception ex) {
                // The client follows an error with onClose, which reaches the handler.
            }
        };
        client.setDaemon(true);
        client.connect();
    }

    public void sendTextMessage(String payload) {
        if (client != null && client.isOpen()) {
            try {
                client.send(payload);
            } catch (WebsocketNotConnectedException e) {
                // Closed in the meantime: dropped, like text sent before open.
            }
        }
    }

    public void disconnect() {
        if (client != null) {
            client.close();
        }
    }
}
