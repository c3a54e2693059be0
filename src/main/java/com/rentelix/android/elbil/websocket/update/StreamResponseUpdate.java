/*
 * Gson model of an update message whose "data" is one charger, reusing the init package's charger
 * type rather than a list.
 */
package com.rentelix.android.elbil.websocket.update;

import com.rentelix.android.elbil.websocket.init.StreamChargerStation;
import com.google.gson.annotations.SerializedName;

public class StreamResponseUpdate {

    @SerializedName("type")
    public String type;

    @SerializedName("data")
    public StreamChargerStation chargers;
}
