/*
 * Checks MainActivity against the test server. The user's name and balance are set on the server
 * and the device is placed at 30.2590, 120.1620. The test then waits for three washer markers, the
 * address and the account name, and checks that the map centres on the spot and that the spot
 * reaches the server.
 */
package com.ixrarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.ixrarel.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.server.User;

public class MainScreenTest extends ServerCase {

	/** The map at the device's spot, its address, the washers nearby, and the account from query. */
	@Test
	public void showsSpotWashersNearbyAndAccount() throws Exception {
		User user = loggedIn();
		user.uname = "小王";
		user.balance = 70;
		locate(app, 30.2590, 120.1620);

		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final BaiduMap map = ((MapView) main.findViewById(R.id.bmapView)).getMap();
		final TextView place = (TextView) main.findViewById(R.id.txtplace);
		waitFor("the washers nearby", () -> washers(map).size() == 3);
		waitFor("the address", () -> place.getText().toString().contains("湖滨路"));
		waitFor("the account", () -> ((TextView) main.findViewById(R.id.tv_nick_name)).getText().toString().equals("小王"));

		// The map centre must equal the placed spot to within 1e-6 degrees.
		assertEquals(30.2590, map.getMapStatus().target.latitude, 1e-6);
		assertEquals(120.1620, map.getMapStatus().target.longitude, 1e-6);
		assertTrue(((TextView) main.findViewById(R.id.tv_money_remain_number)).getText().toString().startsWith("70.0"));
		// The server keeps the longitude as a string, so 120.1620 is expected as "120.162".
		waitFor("the spot sent to the server", () -> "120.162".equals(server.user(MOBILE).longitude));
	}

	/**
	 * Keeps only the MarkerOptions among the overlays; Launcher uses it too.
	 */
	static List<MarkerOptions> washers(BaiduMap map) {
		List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
		for (OverlayOptions o : map.getOverlays())
			if (o instanceof MarkerOptions)
				markers.add((MarkerOptions) o);
		return markers;
	}
}
