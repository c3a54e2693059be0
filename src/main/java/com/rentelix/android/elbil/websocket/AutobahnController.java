/*
 * Opens an Autobahn WebSocket to a given URI and sends a greeting once it opens. Each incoming
 * text message is routed by the stream marker it contains to one Controller parse method. The
 * parsed result is posted on the Otto bus. The tag serves both as the log tag and as the
 * Controller's constructor argument. Connection errors and closes are only logged, and nothing
 * reconnects automatically.
 */
package com.rentelix.android.elbil.websocket;

import android.util.Log;

import com.rentelix.android.elbil.domain.Controller;
import com.squareup.otto.Bus;

import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;
import de.tavendo.autobahn.WebSocketHandler;

public class AutobahnController {

    private final WebSocketConnection mConnection = new WebSocketConnection();
    private String wsuri;
    private String tag;
    private Bus eventBus;
    private Controller controller;
    /**
     * These markers are found by substring search anywhere in the raw payload, not by reading a
     * parsed type field.
     */
    private static final String STREAM_INIT = "snapshot:init";
    private static final String STREAM_RAW = "status:raw";
    private static final String STREAM_UPDATE = "status:update";

    public AutobahnController(String tag, String wsuri, Bus eventBus) {
        this.tag = tag;
        this.wsuri = wsuri;
        this.eventBus = eventBus;
        this.controller = new Controller(this.tag);
    }

    public void connect() {

        try {
            mConnection.connect(wsuri, new WebSocketHandler() {

                @Override
                public void onOpen() {
                    Log.d(tag, "Status: Connected to " + wsuri);
                    // A fixed greeting is sent on every open; replies are handled by onTextMessage
                    // like any other message.
                    mConnection.sendTextMessage("Hello, world!");
                }

                @Override
                public void onTextMessage(String payload) {
                    Log.d(tag, "Got echo: " + payload);
                    // Checks run in order init, raw, update, so a payload containing several
                    // markers is parsed only by the first matching branch. A payload with none of
                    // them is logged and dropped.
                    if (payload.contains(STREAM_INIT)) {
                        Log.d(payload, "Parsing " + STREAM_INIT + " ...");
                        eventBus.post(controller.json2streamResponse(payload));
                    } else if (payload.contains(STREAM_RAW)) {
                        Log.d(payload, "Parsing " + STREAM_RAW + " ...");
                        eventBus.post(controller.json2streamResponseStatusRaw(payload));
                    } else if(payload.contains(STREAM_UPDATE)) {
                        Log.d(payload, "Parsing " + STREAM_UPDATE + " ...");
                        eventBus.post(controller.json2streamResponseStatusUpdate(payload));
                    } else {
                        Log.e(payload, "Unknown payload, unable to parse!!!");
                    }
                }

                @Override
                public void onClose(int code, String reason) {
                    Log.d(tag, "Connection lost.");
                }
            });
        } catch (WebSocketException e) {
            Log.d(tag, e.toString());
        }
    }

    public void disconnect() {
        try {
            mConnection.disconnect();
            Log.d(tag, "Disconnected.");
        } catch (NullPointerException e) {
            Log.d(tag, e.toString());
        }
    }


}
