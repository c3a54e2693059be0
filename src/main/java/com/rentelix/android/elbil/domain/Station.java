/*
 * Holds one station's or one connector's attributes, decoded by Gson from numbered JSON keys "1"
 * to "25" into Attribute objects; any key may be absent, which leaves its field null. The string
 * getters turn an attribute into display HTML made of its name followed by its value in bold, and
 * return null when the attribute is missing. Most of them use the translated text, while the
 * timestamp and manufacturer getters use the raw value instead. The timestamp methods parse the
 * raw value into a Date and format it with a pattern created on first use, and isRealTime and
 * is24h test the value id rather than any text.
 */
package com.rentelix.android.elbil.domain;

import android.util.Log;

import com.rentelix.android.ISO8601DateParser;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Station implements Serializable {

	private static final long serialVersionUID = 4556972301682272346L;
	
	/**
	 * Fields are bound by key position only, so a key the feed renumbers leaves its field null
	 * without raising any error.
	 */
	@SerializedName("1")
	public Attribute accessibility;
	
	@SerializedName("2")
	public Attribute availability;
	
	@SerializedName("3")
	public Attribute location;
	
	@SerializedName("4")
	public Attribute connector;
	
	@SerializedName("5")
	public Attribute chargingCapacity;
	
	@SerializedName("6")
	public Attribute timeLimit;
	
	@SerializedName("7")
	public Attribute parkingFee;
	
	@SerializedName("8")
	public Attribute connectorStatus;
	
	@SerializedName("9")
	public Attribute connectorErrorStatus;
	
	@SerializedName("10")
	public Attribute connectorSensorStatus;
	
	@SerializedName("11")
	public Attribute powerConsumption;
	
	@SerializedName("12")
	public Attribute voltage;
	
	@SerializedName("13")
	public Attribute meterValue;
	
	@SerializedName("14")
	public Attribute auxTypeId;
	
	@SerializedName("15")
	public Attribute lastUsage;
	
	@SerializedName("16")
	public Attribute timeStamp;
	
	@SerializedName("17")
	public Attribute vehicleType;
	
	@SerializedName("18")
	public Attribute reservable;
	
	@SerializedName("19")
	public Attribute paymentMethod;
	
	@SerializedName("20")
	public Attribute chargeMode;
	
	@SerializedName("21")
	public Attribute realTimeInformation;
	
	@SerializedName("22")
	public Attribute publicFunding;
	
	@SerializedName("23")
	public Attribute manufacturer;
	
	@SerializedName("24")
	public Attribute open24h;
	
	@SerializedName("25")
	public Attribute fixedCable;
	
	/**
	 * True only when the attribute exists and its value id is 1; any other id or a missing
	 * attribute gives false, and is24h follows the same rule.
	 */
	public boolean isRealTime() {
		if (realTimeInformation != null) {
			return realTimeInformation.attrvalid == 1;
		} else {
			return false;
		}
	}
	
	public boolean is24h() {
		if (open24h != null) {
			return open24h.attrvalid == 1;
		} else {
			return false;
		}
	}
	
	/**
	 * Package-private and not transient, so it is serialized with the station; getDateFormat
	 * creates it on first use.
	 */
	DateFormat dfOutput;
	
	/**
	 * Returns null when the raw value is missing, null or empty, and also when parsing fails,
	 * after logging the error; every "GMT" substring is removed before the text goes to
	 * ISO8601DateParser.parse.
	 */
	public Date getTimeStampObject() {
		if (timeStamp == null || timeStamp.attrval == null || timeStamp.attrval.length() <= 0) {
			return null;
		}
		Date retDate = null;
		try {
			String tempString = timeStamp.attrval.replace("GMT", "");
			retDate = ISO8601DateParser.parse(tempString);
		} catch (ParseException e) {
			Log.e("Ladestasjon", "Unable to parse timestamp to date!", e);
		}
		return retDate;
	}
	
	/**
	 * Wraps the formatted date as "Updated <b>…</b>", showing weekday, day, short month, year and
	 * 24-hour time; it returns null whenever getTimeStampObject does.
	 */
	public String getTimeStampNice() {
		Date inputDate = getTimeStampObject();
		if (inputDate == null) {
			return null;
		}
		String timestampNice = getDateFormat().format(inputDate);
		return "Updated <b>" + timestampNice + "</b>";
	}

	/**
	 * Built once per instance with the default locale at that moment, so a later locale change
	 * does not affect a station that has already formatted a date.
	 */
	private DateFormat getDateFormat() {
		if (dfOutput == null) {
			dfOutput = new SimpleDateFormat("E d MMM yyyy, HH:mm", Locale.getDefault());
		}
		return dfOutput;
	}
	
	/**
	 * An attribute whose trans is null still gives text, with the word "null" inside the bold
	 * tags, because string concatenation turns null into "null"; every getter below works the same
	 * way.
	 */
	public String getAccessibility() {
    	return accessibility != null ? accessibility.attrname + " <b>" + accessibility.trans + "</b>" : null;
    }
	
	public String getAvailability() {
		return availability != null ? availability.attrname + " <b>" + availability.trans + "</b>" : null;
	}
	
	public String getLocation() {
		return location != null ? location.attrname + " <b>" + location.trans + "</b>" : null;
	}
	
	public String getConnector() {
		return connector != null ? connector.attrname + " <b>" + connector.trans + "</b>" : null;
	}
	
	public String getChargingCapacity() {
		return chargingCapacity != null ? chargingCapacity.attrname + " <b>" + chargingCapacity.trans + "</b>" : null;
	}
	
	public String getTimeLimit() {
		return timeLimit != null ? timeLimit.attrname + " <b>" + timeLimit.trans + "</b>" : null;
	}
	
	public String getParkingFee() {
		return parkingFee != null ? parkingFee.attrname + " <b>" + parkingFee.trans + "</b>" : null;
	}
	
	public String getConnectorStatus() {
		return connectorStatus != null ? connectorStatus.attrname + " <b>" + connectorStatus.trans + "</b>" : null;
	}
	
	public String getConnectorErrorStatus() {
		return connectorErrorStatus != null ? connectorErrorStatus.attrname + " <b>" + connectorErrorStatus.trans + "</b>" : null;
	}
	
	public String getConnectorSensorStatus() {
		return connectorSensorStatus != null ? connectorSensorStatus.attrname + " <b>" + connectorSensorStatus.trans + "</b>" : null;
	}
	
	public String getPowerConsumption() {
		return powerConsumption != null ? powerConsumption.attrname + " <b>" + powerConsumption.trans + "</b>" : null;
	}
	
	public String getVoltage() {
		return voltage != null ? voltage.attrname + " <b>" + voltage.trans + "</b>" : null;
	}
	
	public String getMeterValue() {
		return meterValue != null ? meterValue.attrname + " <b>" + meterValue.trans + "</b>" : null;
	}
	
	public String getAuxTypeId() {
		return auxTypeId != null ? auxTypeId.attrname + " <b>" + auxTypeId.trans + "</b>" : null;
	}
	
	public String getLastUsage() {
		return lastUsage != null ? lastUsage.attrname + " <b>" + lastUsage.trans + "</b>" : null;
	}
	
	/**
	 * Uses attrval instead of trans, so the raw timestamp text, including any "GMT", is shown as
	 * received.
	 */
	public String getTimeStamp() {
		return timeStamp != null ? timeStamp.attrname + " <b>" + timeStamp.attrval + "</b>" : null;
	}
	
	public String getVehicleType() {
		return vehicleType != null ? vehicleType.attrname + " <b>" + vehicleType.trans + "</b>" : null;
	}
	
	public String getReservable() {
		return reservable != null ? reservable.attrname + " <b>" + reservable.trans + "</b>" : null;
	}
	
	public String getPaymentMethod() {
		return paymentMethod != null ? paymentMethod.attrname + " <b>" + paymentMethod.trans + "</b>" : null;
	}
	
	public String getChargeMode() {
		return chargeMode != null ? chargeMode.attrname + " <b>" + chargeMode.trans + "</b>" : null;
	}
	
	public String getRealTimeInformation() {
		return realTimeInformation != null ? realTimeInformation.attrname + " <b>" + realTimeInformation.trans + "</b>" : null;
	}
	
	public String getPublicFunding() {
		return publicFunding != null ? publicFunding.attrname + " <b>" + publicFunding.trans + "</b>" : null;
	}
	
	/**
	 * Like getTimeStamp, this shows attrval rather than the translated value.
	 */
	public String getManufacturer() {
		return manufacturer != null ? manufacturer.attrname + " <b>" + manufacturer.attrval + "</b>" : null;
	}
	
	public String getOpen24h() {
		return open24h != null ? open24h.attrname + " <b>" + open24h.trans + "</b>" : null;
	}
	
	public String getFixedCable() {
		return fixedCable != null ? fixedCable.attrname + " <b>" + fixedCable.trans + "</b>" : null;
	}
	
}
