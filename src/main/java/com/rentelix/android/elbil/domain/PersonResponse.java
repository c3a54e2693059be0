/*
 * Gson target for a reply that wraps one Person under "getPersonOnEmailResult".
 */
package com.rentelix.android.elbil.domain;

import com.google.gson.annotations.SerializedName;

public class PersonResponse {
	
	@SerializedName("getPersonOnEmailResult")
	public Person getPersonOnEmailResult;
}
