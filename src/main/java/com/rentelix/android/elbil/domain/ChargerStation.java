/*
 * Gson target for one charger: key "csmd" fills the MetaData and key "attr" fills the Attributes.
 */
package com.rentelix.android.elbil.domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ChargerStation implements Serializable {

	private static final long serialVersionUID = -5705041513002769648L;
	
	@SerializedName("csmd")
	public MetaData metadata;
	
	@SerializedName("attr")
	public Attributes attributes;
	
}
