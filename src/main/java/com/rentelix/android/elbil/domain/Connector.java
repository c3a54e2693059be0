/*
 * Holds up to thirty connector entries, each decoded by Gson from a numbered JSON key "1" to "30"
 * into a Station, and flattens them into one list for plug-type checks. getConnectors builds that
 * list on its first call and caches it in a field, so any change to the numbered fields after that
 * call is not reflected. Each isOneOrMore method passes a fixed code to isOneOfType, which scans
 * the cached list and compares the code with every station's connector attribute value id.
 */
package com.rentelix.android.elbil.domain;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Connector implements Serializable {

	private static final long serialVersionUID = -7817528651578598333L;
	
	/**
	 * Key "1" maps to connector1, and the pattern runs through "30"; Gson skips keys with no
	 * matching field, so a thirty-first connector would be dropped.
	 */
	@SerializedName("1")
	public Station connector1;

	@SerializedName("2")
	public Station connector2;
	
	@SerializedName("3")
	public Station connector3;
	
	@SerializedName("4")
	public Station connector4;
	
	@SerializedName("5")
	public Station connector5;
	
	@SerializedName("6")
	public Station connector6;
	
	@SerializedName("7")
	public Station connector7;
	
	@SerializedName("8")
	public Station connector8;
	
	@SerializedName("9")
	public Station connector9;
	
	@SerializedName("10")
	public Station connector10;
	
	@SerializedName("11")
	public Station connector11;
	
	@SerializedName("12")
	public Station connector12;
	
	@SerializedName("13")
	public Station connector13;
	
	@SerializedName("14")
	public Station connector14;
	
	@SerializedName("15")
	public Station connector15;
	
	@SerializedName("16")
	public Station connector16;
	
	@SerializedName("17")
	public Station connector17;
	
	@SerializedName("18")
	public Station connector18;
	
	@SerializedName("19")
	public Station connector19;
	
	@SerializedName("20")
	public Station connector20;
	
	@SerializedName("21")
	public Station connector21;
	
	@SerializedName("22")
	public Station connector22;
	
	@SerializedName("23")
	public Station connector23;
	
	@SerializedName("24")
	public Station connector24;
	
	@SerializedName("25")
	public Station connector25;
	
	@SerializedName("26")
	public Station connector26;
	
	@SerializedName("27")
	public Station connector27;
	
	@SerializedName("28")
	public Station connector28;
	
	@SerializedName("29")
	public Station connector29;
	
	@SerializedName("30")
	public Station connector30;
	
	/**
	 * Cache for getConnectors, null until the first call; it is not transient, so a serialized
	 * instance carries the built list with it.
	 */
	private List<Station> list;
	
	/**
	 * Returns the non-null connectors in field order 1 to 30, or an empty list when none are set,
	 * never null; each call returns the same list instance, so a caller that modifies it changes
	 * the cache for every later call.
	 */
	public List<Station> getConnectors() {
		if (list != null) {
			return list;
		} else {
			list = new ArrayList<Station>();
			if (connector1 != null)
				list.add(connector1);
			if (connector2 != null)
				list.add(connector2);
			if (connector3 != null)
				list.add(connector3);
			if (connector4 != null)
				list.add(connector4);
			if (connector5 != null)
				list.add(connector5);
			if (connector6 != null)
				list.add(connector6);
			if (connector7 != null)
				list.add(connector7);
			if (connector8 != null)
				list.add(connector8);
			if (connector9 != null)
				list.add(connector9);
			if (connector10 != null)
				list.add(connector10);
			if (connector11 != null)
				list.add(connector11);
			if (connector12 != null)
				list.add(connector12);
			if (connector13 != null)
				list.add(connector13);
			if (connector14 != null)
				list.add(connector14);
			if (connector15 != null)
				list.add(connector15);
			if (connector16 != null)
				list.add(connector16);
			if (connector17 != null)
				list.add(connector17);
			if (connector18 != null)
				list.add(connector18);
			if (connector19 != null)
				list.add(connector19);
			if (connector20 != null)
				list.add(connector20);
			if (connector21 != null)
				list.add(connector21);
			if (connector22 != null)
				list.add(connector22);
			if (connector23 != null)
				list.add(connector23);
			if (connector24 != null)
				list.add(connector24);
			if (connector25 != null)
				list.add(connector25);
			if (connector26 != null)
				list.add(connector26);
			if (connector27 != null)
				list.add(connector27);
			if (connector28 != null)
				list.add(connector28);
			if (connector29 != null)
				list.add(connector29);
			if (connector30 != null)
				list.add(connector30);
			return list;
		}
	}
	
	/**
	 * Returns true at the first station whose connector attribute has attrvalid equal to type,
	 * e.g. type 32 matches a station whose connector.attrvalid is 32; stations without a connector
	 * attribute are logged and skipped, so an empty list or a list with no typed connectors gives
	 * false.
	 */
	private boolean isOneOfType(int type) {
		List<Station> list = getConnectors();
		for (Station station : list) {
			if (station != null && station.connector != null) {
				if (station.connector.attrvalid == type) {
					return true;
				}
			} else {
				if (station == null) {
					Log.e("Ladestasjon", "isOneOfType: Station is NULL!!!");
				} else {
					Log.e("Ladestasjon", "isOneOfType: Connector is NULL! Could not find a connector, that makes us unable to detect type. Typically no issue, since the charger probably has other connectors that are properly registred.");
				}
			}
		}
		return false;
	}
	
	/**
	 * Each wrapper below compares its fixed code as-is with connector.attrvalid from the data;
	 * only the method names tie a code to a plug type.
	 */
	public boolean isOneOrMoreSchuko() {
		return isOneOfType(14);
	}
	
	public boolean isOneOrMoreType2AndSchuko() {
		return isOneOfType(50);
	}
	
	public boolean isOneOrMoreCHAdeMO() {
		return isOneOfType(30);
	}
	
	public boolean isOneOrMoreType2() {
		return isOneOfType(32);
	}
	
	public boolean isOneOrMoreTesla() {
		return isOneOfType(40);
	}
	
	public boolean isOneOrMoreComboPlusCHAdeMO() {
		return isOneOfType(41);
	}
	
	public boolean isOneOrMoreCCSCombo() {
		return isOneOfType(39);
	}
	
}
