/*
 * Holds one charging station's descriptive fields, filled either by Gson through the public fields
 * or by the JSONObject constructor. Most getters return values exactly as stored, but owner and
 * contact text pass through Tools.htmlDecode and Controller.cleanText on every read, so the stored
 * values stay as received. Position is a string of two comma-separated numbers, optionally wrapped
 * in parentheses, which the coordinate methods parse again on each call. getLatLng caches its
 * result in a transient field, so that value is rebuilt after deserialization.
 */
package com.rentelix.android.elbil.domain;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Domain model for a charging station.
 */
public class MetaData implements Serializable {

	private static final long serialVersionUID = -6667596220275083835L;
	
	public int id;
	
	public String name;
	public String Street;
	public String House_number;
	public String Zipcode;
	public String City;
	public String Municipality_ID;
	public String Municipality;
	public String County_ID;
	public String County;
	public String Description_of_location;
	public String Owned_by;
	public int Number_charging_points;
	public String Position;

	public String Image;
	public int Available_charging_points;
	public String User_comment;
	public String Contact_info;
	public String Created;
	public String Updated;
	public int Station_status;
	public String Land_code;
	public String International_id;
	
	public String distance;
	
	/**
	 * Transient, so both Java serialization and Gson leave it out; it starts as null, and
	 * getLatLng fills it on first use.
	 */
	private transient LatLng latLng;
	
	/**
	 * No-arg constructor that leaves every field at its default until it is set; Gson can call it
	 * when it builds instances.
	 */
	public MetaData() {
		
	}
	
	/**
	 * Fields are set in this order. "distance" may be missing and then stays null (see hasDistance).
	 * The first other missing key or wrong type throws and is logged, and that field and all later
	 * ones keep their defaults.
	 */
	public MetaData(JSONObject obj) {
		try {
			setId(obj.getInt("id"));
			// Read right after id and never throws, so distance is set whenever id parsed, even if
			// a later key fails.
			setDistance(obj.optString("distance", null));
			setName(obj.getString("name"));
			setStreet(obj.getString("Street"));
			setHouse_number(obj.getString("House_number"));
			setZipcode(obj.getString("Zipcode"));
			setCity(obj.getString("City"));
			setMunicipality_ID(obj.getString("Municipality_ID"));
			setMunicipality(obj.getString("Municipality"));
			setCounty_ID(obj.getString("County_ID"));
			setCounty(obj.getString("County"));
			setDescription_of_location(obj.getString("Description_of_location"));
			setOwned_by(obj.getString("Owned_by"));
			setNumber_charging_points(obj.getInt("Number_charging_points"));
			setPosition(obj.getString("Position"));
			setImage(obj.getString("Image"));
			setAvailable_charging_points(obj.getInt("Available_charging_points"));
			setUser_comment(obj.getString("User_comment"));
			setContact_info(obj.getString("Contact_info"));
			setCreated(obj.getString("Created"));
			setUpdated(obj.getString("Updated"));
			setStation_status(obj.getInt("Station_status"));
			setLand_code(obj.getString("Land_code"));
			setInternational_id(obj.getString("International_id"));
		} catch (JSONException e) {
			// Only the message and stack are logged; the caller still gets the partly filled
			// object.
			Log.e("Ladestasjon", e.getLocalizedMessage(), e);
		}
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getStreet() {
		return Street;
	}
	public void setStreet(String street) {
		Street = street;
	}
	public String getHouse_number() {
		return House_number;
	}
	public void setHouse_number(String house_number) {
		House_number = house_number;
	}
	public String getZipcode() {
		return Zipcode;
	}
	public void setZipcode(String zipcode) {
		Zipcode = zipcode;
	}
	public String getCity() {
		return City;
	}
	public void setCity(String city) {
		City = city;
	}
	public String getMunicipality_ID() {
		return Municipality_ID;
	}
	public void setMunicipality_ID(String municipality_ID) {
		Municipality_ID = municipality_ID;
	}
	public String getMunicipality() {
		return Municipality;
	}
	public void setMunicipality(String municipality) {
		Municipality = municipality;
	}
	public String getCounty_ID() {
		return County_ID;
	}
	public void setCounty_ID(String county_ID) {
		County_ID = county_ID;
	}
	public String getCounty() {
		return County;
	}
	public void setCounty(String county) {
		County = county;
	}
	public String getDescription_of_location() {
		return Description_of_location;
	}
	public void setDescription_of_location(String description_of_location) {
		Description_of_location = description_of_location;
	}
	public String getOwned_by() {
		return Tools.htmlDecode(Owned_by);	// Bytt æøå til riktige bokstaver
	}
	public void setOwned_by(String owned_by) {
		Owned_by = owned_by;
	}
	public int getNumber_charging_points() {
		return Number_charging_points;
	}
	public void setNumber_charging_points(int number_charging_points) {
		Number_charging_points = number_charging_points;
	}
	public String getPosition() {
		return Position;
	}
	public void setPosition(String position) {
		Position = position;
	}
	public String getImage() {
		return Image;
	}
	public void setImage(String image) {
		Image = image;
	}
	public int getAvailable_charging_points() {
		return Available_charging_points;
	}
	public void setAvailable_charging_points(int available_charging_points) {
		Available_charging_points = available_charging_points;
	}
	public String getUser_comment() {
		return User_comment;
	}
	public void setUser_comment(String user_comment) {
		User_comment = user_comment;
	}
	public String getContact_info() {
		return Controller.cleanText(Contact_info);
	}
	public void setContact_info(String contact_info) {
		Contact_info = contact_info;
	}
	public String getCreated() {
		return Created;
	}
	public void setCreated(String created) {
		Created = created;
	}
	public String getUpdated() {
		return Updated;
	}
	public void setUpdated(String updated) {
		Updated = updated;
	}
	public int getStation_status() {
		return Station_status;
	}
	public void setStation_status(int station_status) {
		Station_status = station_status;
	}
	public String getLand_code() {
		return Land_code;
	}
	public void setLand_code(String land_code) {
		Land_code = land_code;
	}
	public String getInternational_id() {
		return International_id;
	}
	public void setInternational_id(String international_id) {
		International_id = international_id;
	}

	public String getDistance() {
		return distance;
	}
	
	/**
	 * Returns -1 when distance is null or not a whole number, e.g. "1200" gives 1200, while "1.2"
	 * and null both give -1 because parseInt throws NumberFormatException for them.
	 */
	public int getDistanceInt() {
		int distance = -1;
		try {
			distance = Integer.parseInt(getDistance());
		} catch (Exception e) {
			// Do nothing
		}
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}
	
	/**
	 * Checks only that Position is longer than four characters, e.g. "(1,2)" passes, and does not
	 * parse it, so the coordinate methods can still throw on malformed text.
	 */
	public boolean hasGPS() {
		return getPosition() != null && getPosition().length() > 4;
	}
	
	/**
	 * Removes every parenthesis, e.g. "(59.9, 10.7)" becomes "59.9, 10.7"; a null Position throws
	 * NullPointerException here, so check hasGPS first.
	 */
	public String getPositionClean() {
		return getPosition().replace("(", "").replace(")", "");
	}
	
	public LatLng getLatAndLon() {
		String pos = getPositionClean();
		// Double.parseDouble trims the whitespace left after the comma; text without a comma makes
		// split[1] throw ArrayIndexOutOfBoundsException.
		String[] split = pos.split(",");
		return new LatLng(Double.parseDouble(split[0]), Double.parseDouble(split[1]));
	}
	
	/**
	 * Parses Position again on each call; getLatLng calls this and getLon once each.
	 */
	public double getLat() {
		String pos = getPositionClean();
		String[] split = pos.split(",");
		return Double.parseDouble(split[0]);
	}
	
	public double getLon() {
		String pos = getPositionClean();
		String[] split = pos.split(",");
		return Double.parseDouble(split[1]);
	}
	
	/**
	 * Caches the first result, so a later setPosition does not change what this method returns.
	 */
	public LatLng getLatLng() {
		if (latLng != null) {
			return latLng;
		} else {
			latLng = new LatLng(getLat(), getLon());
			return latLng;
		}
	}

	public boolean hasDistance() {
		return getDistance() != null;
	}
}
