/*
 * Gson model of one charger in a stream message: its status, uuid and a list of connectors.
 */
package com.rentelix.android.elbil.websocket.init;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class StreamChargerStation {

    @SerializedName("status")
    public int status;

    @SerializedName("uuid")
    public String uuid;

    @SerializedName("connectors")
    public List<StreamConnector> connectors;
}
