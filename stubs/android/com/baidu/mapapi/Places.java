// Stand-in for the Baidu map SDK: the places its location and search stand-ins answer with,
// read from places.txt beside this class (name|address|city|latitude|longitude).
package com.baidu.mapapi;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public final class Places {

	private static List<PoiInfo> places;

	public static synchronized List<PoiInfo> all() {
		if (places == null) {
			List<PoiInfo> list = new ArrayList<PoiInfo>();
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(
						Places.class.getResourceAsStream("places.txt"), "UTF-8"));
				try {
					String line;
					while ((line = in.readLine()) != null) {
						if (line.trim().isEmpty() || line.startsWith("#"))
							continue;
						String[] f = line.split("\\|");
						PoiInfo p = new PoiInfo();
						p.name = f[0];
						p.address = f[1];
						p.city = f[2];
						p.location = new LatLng(Double.parseDouble(f[3]), Double.parseDouble(f[4]));
						list.add(p);
					}
				} finally {
					in.close();
				}
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			places = list;
		}
		return places;
	}

	/** The place closest to the point. */
	public static PoiInfo nearest(LatLng point) {
		PoiInfo best = null;
		double bestDistance = Double.MAX_VALUE;
		for (PoiInfo p : all()) {
			double d = distance(point, p.location);
			if (d < bestDistance) {
				bestDistance = d;
				best = p;
			}
		}
		return best;
	}

	/** Plain degree distance, longitude shrunk by the latitude. */
	private static double distance(LatLng a, LatLng b) {
		double dLat = a.latitude - b.latitude;
		double dLng = (a.longitude - b.longitude) * Math.cos(Math.toRadians(a.latitude));
		return Math.sqrt(dLat * dLat + dLng * dLng);
	}
}
