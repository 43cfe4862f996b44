// Stand-in for the Baidu location SDK: start() takes the device's last known location from
// Android's LocationManager (GPS first when the option opens GPS, then the network) and, when there
// is one, hands it once to the listener on the main thread, with its accuracy as radius and, when
// the option asks for the address, the address and city of the nearest place in
// com/baidu/mapapi/places.txt.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.Places;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;

public class LocationClient {

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private BDLocationListener listener;
	private LocationClientOption option = new LocationClientOption();

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		this.listener = listener;
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location last = null;
		if (option.openGps)
			last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (last == null)
			last = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (last == null)
			return;
		final BDLocation fix = new BDLocation();
		fix.latitude = last.getLatitude();
		fix.longitude = last.getLongitude();
		fix.radius = last.getAccuracy();
		if (option.needAddress) {
			PoiInfo place = Places.nearest(new LatLng(fix.latitude, fix.longitude));
			fix.addrStr = place.address;
			fix.city = place.city;
		}
		// One fix only; Baidu's client keeps sending fixes at each scan span.
		mainHandler.post(new Runnable() {
			public void run() {
				if (listener != null)
					listener.onReceiveLocation(fix);
			}
		});
	}

	public void stop() {
		mainHandler.removeCallbacksAndMessages(null);
	}
}
