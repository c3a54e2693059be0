/*
 * Gson model of one connector's status, error code and timestamp within a charger entry.
 */
package com.rentelix.android.elbil.websocket.init;

import com.google.gson.annotations.SerializedName;

public class StreamConnector {

    @SerializedName("status")
    public int status;

    @SerializedName("timestamp")
    public long timestamp;

    @SerializedName("error")
    public int error;


}
