// Stand-in for the Baidu map SDK: a plain view that owns a BaiduMap and draws no map tiles, only
// a blank ground with the markers and the device's spot placed around the map's centre.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class MapView extends View {

	private final BaiduMap map;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		map = new BaiduMap(this);
	}

	public BaiduMap getMap() {
		return map;
	}

	/**
	 * These lifecycle calls do nothing here; the Baidu SDK's MapView needs them to pause and free
	 * its map.
	 */
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xFFEDEAE2);
		float density = getResources().getDisplayMetrics().density;
		MyLocationData me = map.getLocationData();
		if (me != null && map.myLocationEnabled) {
			float[] p = toScreen(new LatLng(me.latitude, me.longitude));
			paint.setColor(0xFF1E88E5);
			canvas.drawCircle(p[0], p[1], 6 * density, paint);
		}
		for (OverlayOptions o : map.getOverlays()) {
			MarkerOptions marker = (MarkerOptions) o;
			float[] p = toScreen(marker.getPosition());
			Bitmap icon = BitmapFactory.decodeResource(getResources(), marker.getIcon().resourceId);
			if (icon != null) {
				canvas.drawBitmap(icon, p[0] - icon.getWidth() / 2f, p[1] - icon.getHeight(), null);
			} else {
				paint.setColor(0xFFE53935);
				canvas.drawCircle(p[0], p[1], 6 * density, paint);
			}
		}
	}

	/** Web-Mercator-like placement: 256 px per world at zoom 0, in dp. */
	private float[] toScreen(LatLng point) {
		MapStatus status = map.getMapStatus();
		double pxPerDegree = 256 * Math.pow(2, status.zoom) / 360
				* getResources().getDisplayMetrics().density;
		double x = getWidth() / 2.0 + (point.longitude - status.target.longitude) * pxPerDegree;
		double y = getHeight() / 2.0 - (point.latitude - status.target.latitude) * pxPerDegree
				/ Math.cos(Math.toRadians(status.target.latitude));
		return new float[] { (float) x, (float) y };
	}
}
