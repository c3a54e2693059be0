/*
 * Gson target for a charger's attribute block: key "st" fills a Station and key "conn" fills a
 * Connector.
 */
package com.rentelix.android.elbil.domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Attributes implements Serializable {
	
	private static final long serialVersionUID = -5259354084788000104L;

	@SerializedName("st")
	public Station stations;
	
	@SerializedName("conn")
	public Connector connectors;
}
