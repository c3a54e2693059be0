// Stand-in for Autobahn's (de.tavendo.autobahn) WebSocketException: thrown by connect on a bad URI. Not the real library.
package de.tavendo.autobahn;

public class WebSocketException extends Exception {

    public WebSocketException(String message) {
        super(message);
    }
}
