/*
 * Holds one search result's address with its longitude and latitude, all kept as strings.
 */
package com.ixrarel.adapter;

/** A place found by search: its address and spot. */
public class MapData {

	private String adress;
	private String longitude;
	private String latitude;

	public MapData(String adress, String longitude, String latitude) {
		this.adress = adress;
		this.longitude = longitude;
		this.latitude = latitude;
	}

	public String getAdress() {
		return adress;
	}

	public String getLongitude() {
		return longitude;
	}

	public String getLatitude() {
		return latitude;
	}
}
