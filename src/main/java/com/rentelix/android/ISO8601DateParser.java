/*
 * Turns ISO 8601 text into a Date. One regex splits the trimmed input into groups, and a strict
 * UTC calendar turns those groups into epoch milliseconds. Any zone offset is then subtracted to
 * shift local time to UTC. Every failure surfaces as ParseException, from null input to an
 * impossible date or offset.
 */
package com.rentelix.android;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses ISO 8601 date-times such as 2014-05-12T10:21:33+01:00, 2014-05-12T10:21:33.250+0100 and
 * 2014-05-12T10:21:33Z. Seconds, fraction and zone are optional; without a zone the time is UTC.
 */
public class ISO8601DateParser {

	/**
	 * Groups 1-3 hold the date, 4-6 the time, 7 the fraction digits and 8 the zone; T, t or a
	 * space may separate date and time.
	 */
	private static final Pattern ISO8601 = Pattern.compile(
			"(\\d{4})-(\\d{2})-(\\d{2})[Tt ](\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?\\s*([Zz]|[+-]\\d{2}(?::?\\d{2})?)?");

	public static Date parse(String input) throws ParseException {
		if (input == null) {
			throw new ParseException("No date", 0);
		}
		String text = input.trim();
		Matcher m = ISO8601.matcher(text);
		if (!m.matches()) {
			throw new ParseException("Not an ISO 8601 date: " + input, 0);
		}

		int millis = 0;
		if (m.group(7) != null) {
			// Only the first three digits count: .5 is 500 ms, .123456 is 123 ms.
			String fraction = (m.group(7) + "00").substring(0, 3);
			millis = Integer.parseInt(fraction);
		}

		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		// Non-lenient, so 2014-02-30 fails instead of rolling into March; the failure only appears
		// in getTimeInMillis, hence the catch below.
		cal.setLenient(false);
		cal.clear();
		// Calendar months are zero-based, so "05" becomes 4.
		cal.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
				Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)),
				m.group(6) != null ? Integer.parseInt(m.group(6)) : 0);
		cal.set(Calendar.MILLISECOND, millis);

		long time;
		try {
			time = cal.getTimeInMillis();
		} catch (IllegalArgumentException e) {
			throw new ParseException("Invalid date: " + input, 0);
		}

		String zone = m.group(8);
		if (zone != null && !zone.equalsIgnoreCase("Z")) {
			int sign = zone.charAt(0) == '-' ? -1 : 1;
			// "+01:00" and "+0100" both become "0100", while "+01" gives "01" and zero minutes.
			String digits = zone.substring(1).replace(":", "");
			int hours = Integer.parseInt(digits.substring(0, 2));
			int minutes = digits.length() > 2 ? Integer.parseInt(digits.substring(2)) : 0;
			if (hours > 18 || minutes > 59) {
				throw new ParseException("Invalid zone offset: " + input, text.length() - zone.length());
			}
			// Example: 10:21+01:00 gives sign 1 and 60 minutes, so 3,600,000 ms are subtracted,
			// giving 09:21 UTC.
			time -= sign * (hours * 60L + minutes) * 60 * 1000;
		}
		return new Date(time);
	}
}
