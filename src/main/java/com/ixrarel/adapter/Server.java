package com.ixrarel.adapter;

/** A washer nearby, as "getNearby" lists it; its spot as strings of numbers. */
public class Server {

	/**
	 * Kept as strings; callers parse them to get numbers.
	 */
	private String latitude;
	private String longitude;

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}
}
