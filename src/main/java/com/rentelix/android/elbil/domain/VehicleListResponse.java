/*
 * Gson target for a reply whose "getVehiclesOnPersonResult" key holds the list of vehicles.
 */
package com.rentelix.android.elbil.domain;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VehicleListResponse {
	
	@SerializedName("getVehiclesOnPersonResult")
	public List<Vehicle> getVehiclesOnPersonResult;
	
}
