/*
 * Record of one visit that links a vehicle to a station, with start and end times in Unix seconds;
 * getNiceStartDate shows the start in the default time zone as day.month hours:minutes.
 */
package com.rentelix.android.elbil.domain;

import android.text.format.DateFormat;

import java.io.Serializable;
import java.util.Calendar;

public class Visit implements Serializable {
	
	private static final long serialVersionUID = 2526472285622776147L;
	
	private static final String dateFormat = "dd.MM HH:mm";
	
	public int Id;
	public int VehicleId;
	public String StationId;
	public long StartUnix;
	public long EndUnix;
	
	public Calendar getStartTime() {
		Calendar calendar = Calendar.getInstance();
		// Seconds are multiplied by 1000 because Calendar expects milliseconds, and the long
		// arithmetic keeps the product from overflowing.
		calendar.setTimeInMillis(StartUnix * 1000);
		return calendar;
	}
	
	public String getNiceStartDate() {
		return DateFormat.format(dateFormat, getStartTime()).toString();
	}
	
}
