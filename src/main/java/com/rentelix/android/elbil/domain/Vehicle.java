/*
 * Vehicle record with its identifiers and owner id; getCompleteNiceName joins make and model with
 * a space, and shows "null" for a missing part.
 */
package com.rentelix.android.elbil.domain;

import java.io.Serializable;

public class Vehicle implements Serializable {
	
	private static final long serialVersionUID = 7526472285622776147L;
	
	public int Id;
	public String VIN;
	public String REG;
	public String Make;
	public String Model;
	public int PersonId;
	
	public String getCompleteNiceName() {
		return Make + " " + Model;
	}
	
}
