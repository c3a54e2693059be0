/*
 * Gson model of the "data" of a raw status message: one charger's uuid plus a single connector
 * number and its status, error and timestamp.
 */
package com.rentelix.android.elbil.websocket.raw;

import com.google.gson.annotations.SerializedName;

public class StreamChargerStationRaw {

    @SerializedName("status")
    public int status;

    @SerializedName("uuid")
    public String uuid;

    @SerializedName("connector")
    public int connector;

    @SerializedName("timestamp")
    public long timestamp;

    @SerializedName("error")
    public int error;
}
