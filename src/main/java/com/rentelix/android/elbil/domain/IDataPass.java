/*
 * Callback contract for reporting a selected charger or a downloaded charger list, and for reading
 * that list back.
 */
package com.rentelix.android.elbil.domain;

import java.util.List;

public interface IDataPass {
	public void onChargerSelected(ChargerStation charger);
	
	public void onChargersDownloaded(List<ChargerStation> chargers);
	
	public List<ChargerStation> getChargersDownloaded();
}
