/*
 * Initializes the Baidu Map SDK once when the application starts, before any activity runs.
 */
package com.ixrarel;

import android.app.Application;

import com.baidu.mapapi.SDKInitializer;

public class KuaijieAplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		SDKInitializer.initialize(getApplicationContext());
	}
}
