/*
 * Calendar helpers for day comparison and time display: isDateToday and isDateYesterday build a
 * reference Calendar from the current time and compare only year, month and day of month, so the
 * time of day is ignored. getNiceTime formats hours and minutes in 24-hour form, and both
 * comparisons use the default time zone.
 */
package com.rentelix.android.elbil.domain;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateController {
    
    final SimpleDateFormat df = new SimpleDateFormat("HH:mm");
	
    public boolean isDateToday(Calendar cal1) {
    	Calendar cal2 = Calendar.getInstance();
        return isSameDate(cal1, cal2);
    }
    
    public boolean isDateYesterday(Calendar cal1) {
    	Calendar cal2 = Calendar.getInstance();
    	cal2.add(Calendar.DATE, -1);
        return isSameDate(cal1, cal2);
    }
    
    /**
     * Returns the hours and minutes. E.g 13:17
     */
    public String getNiceTime(Calendar date) {
        return df.format(date.getTime());
    }

	private boolean isSameDate(Calendar cal1, Calendar cal2) {
		if (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
	            && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH)
	            && cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH)) {
	        return true;
	    }
	    return false;
	}

}
