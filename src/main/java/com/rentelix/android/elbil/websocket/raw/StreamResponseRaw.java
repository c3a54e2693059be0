/*
 * Gson model of a raw status message whose "data" holds a single object, not a list.
 */
package com.rentelix.android.elbil.websocket.raw;

import com.google.gson.annotations.SerializedName;

public class StreamResponseRaw {

    @SerializedName("type")
    public String type;

    @SerializedName("data")
    public StreamChargerStationRaw chargers;
}
