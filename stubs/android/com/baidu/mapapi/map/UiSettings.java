// Stand-in for the Baidu map SDK: the map's gesture switches; there are no gestures here.
package com.baidu.mapapi.map;

public class UiSettings {

	UiSettings() {
	}

	public void setOverlookingGesturesEnabled(boolean enabled) {
	}

	public void setRotateGesturesEnabled(boolean enabled) {
	}

	public void setCompassEnabled(boolean enabled) {
	}
}
