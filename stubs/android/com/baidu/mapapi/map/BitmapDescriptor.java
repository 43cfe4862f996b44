// Stand-in for the Baidu map SDK: a marker icon, kept as its drawable resource.
package com.baidu.mapapi.map;

public class BitmapDescriptor {

	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	/**
	 * Frees nothing here; the Baidu SDK releases the bitmap.
	 */
	public void recycle() {
	}
}
