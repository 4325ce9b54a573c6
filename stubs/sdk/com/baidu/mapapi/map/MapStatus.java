// Stand-in for the Baidu map SDK's MapStatus: where the map looks (target, zoom) and, for a status
// read from BaiduMap.getMapStatus(), the visible bounds.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public class MapStatus {
	/** Null in a built status that leaves the target unchanged. */
	public final LatLng target;
	/** NaN in a built status that leaves the zoom unchanged. */
	public final float zoom;
	/** The visible area; only set on a status read from the map. */
	public final LatLngBounds bound;

	/**
	 * Only target, zoom and bounds are held, while the SDK's MapStatus also carries the map's
	 * rotation and overlook.
	 */
	MapStatus(LatLng target, float zoom, LatLngBounds bound) {
		this.target = target;
		this.zoom = zoom;
		this.bound = bound;
	}

	public static class Builder {
		private LatLng target;
		private float zoom = Float.NaN;

		public Builder target(LatLng target) {
			this.target = target;
			return this;
		}

		public Builder zoom(float zoom) {
			this.zoom = zoom;
			return this;
		}

		public MapStatus build() {
			return new MapStatus(target, zoom, null);
		}
	}
}
