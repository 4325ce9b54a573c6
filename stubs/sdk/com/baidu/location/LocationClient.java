// Stand-in for the Baidu location SDK's LocationClient. The device's position comes from the
// settings yifangdong.lat, yifangdong.lng and yifangdong.city (Java system properties; by default
// Beijing's centre). start() delivers a fix to the listeners on the main thread, then one every
// scan span when the option asks for periodic fixes, until stop().
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final Runnable deliver = new Runnable() {
		@Override
		public void run() {
			BDLocation location = locate();
			for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
				listener.onReceiveLocation(location);
			}
			if (started && option.scanSpan >= 1000) {
				handler.postDelayed(this, option.scanSpan);
			}
		}
	};

	/**
	 * The context goes unused in this stub, unlike the SDK's client, which uses it to reach its
	 * location service.
	 */
	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		if (!started) {
			started = true;
			handler.post(deliver);
		}
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(deliver);
	}

	private BDLocation locate() {
		double lat = Double.parseDouble(System.getProperty("yifangdong.lat", "39.915"));
		double lng = Double.parseDouble(System.getProperty("yifangdong.lng", "116.404"));
		String city = System.getProperty("yifangdong.city", "北京市");
		// A position given as a setting is exact: accuracy 0 metres. The address is the city.
		if (option.isNeedAddress) {
			return new BDLocation(lat, lng, 0, city, new Address(city));
		}
		return new BDLocation(lat, lng, 0, null, null);
	}
}
