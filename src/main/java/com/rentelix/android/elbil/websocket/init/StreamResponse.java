/*
 * Gson model of a stream message: its type string plus a "data" array of chargers.
 */
package com.rentelix.android.elbil.websocket.init;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class StreamResponse {

    @SerializedName("type")
    public String type;

    @SerializedName("data")
    public List<StreamChargerStation> chargers;
}
