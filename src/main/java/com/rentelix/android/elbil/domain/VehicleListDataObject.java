/*
 * Serializable holder for a list of vehicles; the list itself may be null.
 */
package com.rentelix.android.elbil.domain;

import java.io.Serializable;
import java.util.List;

public class VehicleListDataObject implements Serializable {
	
	private static final long serialVersionUID = 7526472285622666147L;
	
	public List<Vehicle> list;
	
}
