/*
 * Holds one person's data: a numeric id and name, a place given either as a named location or as
 * latitude and longitude strings with a timestamp and check-in text, an optional profile picture
 * and a selection flag. Callers fill it through one of the constructors and later setters; any
 * field not set stays null, and selected starts false.
 */
package com.cynozo.socialbook;

import android.graphics.Bitmap;

public class Friend {

	// used to hold data about the friend
	private String IDName;
	private String latitude, longitude;
	private Long timestamp, ID;
	private String placeName;
	private String checkinText;
	private Bitmap profilePicture;

	// used when a location returned by a check in is a named location
	private String location;
	private boolean selected = false;

	public Friend() {}
	
	// constructor for a friend with a named location
	public Friend(Long id, String name, String place) {
		// With this constructor, coordinates, timestamp and check-in text stay null.
		this.ID = id;
		this.IDName = name;
		this.location = place;
	}

	// constructor primarily used for handling "check ins"
	public Friend(Long id, String lat, String lon, Long time, String checkTxt) {
		// With this constructor, the name stays null until setName or update fills it.
		this.ID = id;
		this.latitude = lat;
		this.longitude = lon;
		this.timestamp = time;
		this.checkinText = checkTxt;
	}

	public boolean isSelected() {
		return selected;
	}

	public void select(boolean value) {
		this.selected = value;
	}

	public void setPlaceName(String placeNameValue) {
		this.placeName = placeNameValue;
	}

	public String getPlaceName() {
		return this.placeName;
	}

	public void setName(String name) {
		this.IDName = name;
	}

	public void setProfilePicture(Bitmap img) {
		this.profilePicture = img;
	}

	public void setTime(Long time) {
		this.timestamp = time;
	}
	
	public Bitmap getProfilePicture() {
		return this.profilePicture;
	}
	
	public String getText() {
		return this.checkinText;
	}
	
	public Long getID() {
		return this.ID;
	}
	
	public String getLatitude() {
		return this.latitude;
	}

	public String getLongitude() {
		return this.longitude;
	}
	
	/**
	 * Stores the number's toString form, so 45.5 is later returned by getLatitude as "45.5"; a
	 * null value throws NullPointerException here.
	 */
	public void setLatitude(Double value) {
		this.latitude = value.toString();
	}
	
	public void setLongitude(Double value) {
		this.longitude = value.toString();
	}
	
	public Long getTime() {
		return this.timestamp;
	}
	
	/**
	 * Assigns the same field as setName.
	 */
	public void update(String name) {
		this.IDName = name;
	}
	
	public String getName() {
		return this.IDName;
	}

	public String getLocation() {
		return this.location;
	}

	@Override
	public String toString() {
		return "values = " + this.IDName + ", " + this.latitude + " " + this.longitude + ", " + this.timestamp + " " + location + "id = " + this.ID + "picture: " + this.profilePicture;
	}

}
