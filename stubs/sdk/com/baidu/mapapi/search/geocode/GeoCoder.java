// Stand-in for the Baidu search SDK's GeoCoder, a reverse geocoder: a point's city is the nearest
// city centre of the table below. The answer reaches the listener on the main thread, as the
// SDK's answers from its server do.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

public class GeoCoder {
	/** The cities known, with their centres. */
	private static final String[] CITIES = { "北京市", "上海市", "广州市", "深圳市" };
	private static final double[][] CENTRES = { { 39.915, 116.404 }, { 31.230, 121.474 },
			{ 23.129, 113.264 }, { 22.543, 114.058 } };

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener listener;

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	/**
	 * Nothing is returned and nothing fails here, and every point gets one of the four cities,
	 * however far away it is; the SDK's reverseGeoCode returns whether the request was sent, and
	 * its server's answer may carry an error.
	 */
	public void reverseGeoCode(ReverseGeoCodeOption option) {
		final ReverseGeoCodeResult result = new ReverseGeoCodeResult(nearestCity(option.location));
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onGetReverseGeoCodeResult(result);
				}
			}
		});
	}

	/** Nearest on the ground: a degree of longitude counts by the cosine of the latitude. */
	private static String nearestCity(LatLng p) {
		String city = null;
		double best = Double.MAX_VALUE;
		for (int i = 0; i < CITIES.length; i++) {
			double dLat = CENTRES[i][0] - p.latitude;
			double dLng = (CENTRES[i][1] - p.longitude) * Math.cos(Math.toRadians(p.latitude));
			double d = dLat * dLat + dLng * dLng;
			if (d < best) {
				best = d;
				city = CITIES[i];
			}
		}
		return city;
	}
}
