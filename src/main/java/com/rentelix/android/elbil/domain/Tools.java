package com.rentelix.android.elbil.domain;

import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * Input checks for the forms and decoding of HTML entities in station texts.
 */
public class Tools {

	/**
	 * Letters (æøå and any other), digits, spaces, hyphen, dot and apostrophe; 1 to 50 characters.
	 */
	private static final Pattern AUTO = Pattern.compile("[\\p{L}\\p{M}0-9 .'\u2019-]{1,50}");

	/**
	 * Norwegian plate: two letters then 4 or 5 digits, e.g. EL12345.
	 */
	private static final Pattern REG = Pattern.compile("[A-Za-z]{2}[0-9]{4,5}");

	/**
	 * Eight digits, optionally after +47 or 0047 (spaces removed first).
	 */
	private static final Pattern PHONE = Pattern.compile("(\\+47|0047)?[0-9]{8}");

	/**
	 * Numeric entity body: #229 or #xE5.
	 */
	private static final Pattern NUMERIC = Pattern.compile("#([0-9]+|[xX][0-9a-fA-F]+)");

	private static final HashMap<String, Character> ENTITIES = new HashMap<String, Character>();
	static {
		ENTITIES.put("amp", '&');
		ENTITIES.put("lt", '<');
		ENTITIES.put("gt", '>');
		ENTITIES.put("quot", '"');
		ENTITIES.put("apos", '\'');
		ENTITIES.put("nbsp", '\u00a0');
		ENTITIES.put("aring", '\u00e5');
		ENTITIES.put("Aring", '\u00c5');
		ENTITIES.put("oslash", '\u00f8');
		ENTITIES.put("Oslash", '\u00d8');
		ENTITIES.put("aelig", '\u00e6');
		ENTITIES.put("AElig", '\u00c6');
		ENTITIES.put("auml", '\u00e4');
		ENTITIES.put("Auml", '\u00c4');
		ENTITIES.put("ouml", '\u00f6');
		ENTITIES.put("Ouml", '\u00d6');
		ENTITIES.put("uuml", '\u00fc');
		ENTITIES.put("Uuml", '\u00dc');
		ENTITIES.put("eacute", '\u00e9');
		ENTITIES.put("Eacute", '\u00c9');
		ENTITIES.put("egrave", '\u00e8');
		ENTITIES.put("Egrave", '\u00c8');
	}

	/**
	 * Person names, car makes and models: non-empty, not only spaces.
	 */
	public static boolean isValidAuto(String text) {
		return text != null && text.trim().length() > 0 && AUTO.matcher(text).matches();
	}

	/**
	 * Case-insensitive, no spaces allowed (the owner search removes them first).
	 */
	public static boolean isValidReg(String reg) {
		return reg != null && REG.matcher(reg).matches();
	}

	/**
	 * Spaces anywhere are ignored, e.g. "+47 912 34 567".
	 */
	public static boolean isValidPhone(String phone) {
		return phone != null && PHONE.matcher(phone.replace(" ", "")).matches();
	}

	/**
	 * Replaces named entities (&amp;aring; &amp;oslash; &amp;aelig; and capitals, &amp;amp; &amp;lt;
	 * &amp;gt; &amp;quot; ...) and numeric ones (&amp;#229; &amp;#xE5;) by their characters.
	 * Unknown or broken entities stay as they are. Null gives null.
	 */
	public static String htmlDecode(String text) {
		if (text == null || text.indexOf('&') < 0) {
			return text;
		}
		StringBuilder sb = new StringBuilder(text.length());
		int i = 0;
		while (i < text.length()) {
			char ch = text.charAt(i);
			int semi = ch == '&' ? text.indexOf(';', i + 1) : -1;
			// Entities are short; a far-away ';' belongs to something else.
			if (semi > i + 1 && semi - i <= 10) {
				String decoded = decodeEntity(text.substring(i + 1, semi));
				if (decoded != null) {
					sb.append(decoded);
					i = semi + 1;
					continue;
				}
			}
			sb.append(ch);
			i++;
		}
		return sb.toString();
	}

	/**
	 * The text of one entity name without '&' and ';', or null when it is not known.
	 */
	private static String decodeEntity(String name) {
		if (NUMERIC.matcher(name).matches()) {
			try {
				boolean hex = name.charAt(1) == 'x' || name.charAt(1) == 'X';
				int codePoint = hex ? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1));
				return Character.isValidCodePoint(codePoint) ? new String(Character.toChars(codePoint)) : null;
			} catch (NumberFormatException e) {
				return null;
			}
		}
		Character c = ENTITIES.get(name);
		return c != null ? String.valueOf(c) : null;
	}
}
