/*
 * Gson wrapper that unwraps a Vehicle from the "getVehicleResult" key.
 */
package com.rentelix.android.elbil.webservice;

import com.rentelix.android.elbil.domain.Vehicle;
import com.google.gson.annotations.SerializedName;

public class VehicleResult {
    @SerializedName("getVehicleResult")
    public Vehicle vehicle;
}
