/*
 * Gson target whose "getLiveVisitsToStationResult" key holds the list of Visit records.
 */
package com.rentelix.android.elbil.domain;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VisitResponse {

	@SerializedName("getLiveVisitsToStationResult")
	public List<Visit> visits;
	
}
