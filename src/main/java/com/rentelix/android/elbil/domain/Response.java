/*
 * Top-level Gson target for a charger feed: the API version, provider and rights strings, plus the
 * ChargerStation list under "chargerstations".
 */
package com.rentelix.android.elbil.domain;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Response {
	
	@SerializedName("apiver")
    public String apiver;
	
    @SerializedName("Provider")
    public String provider;
    
    @SerializedName("Rights")
    public String rights;
    
    @SerializedName("chargerstations")
	public List<ChargerStation> chargers;
    
}
