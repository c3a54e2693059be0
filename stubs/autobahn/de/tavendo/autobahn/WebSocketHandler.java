// Stand-in for Autobahn's (de.tavendo.autobahn) WebSocketHandler: empty callbacks, called on the main thread
// by the stand-in WebSocketConnection. Not the real library.
package de.tavendo.autobahn;

public class WebSocketHandler {

    public void onOpen() {
    }

    public void onTextMessage(String payload) {
    }

    public void onClose(int code, String reason) {
    }
}
