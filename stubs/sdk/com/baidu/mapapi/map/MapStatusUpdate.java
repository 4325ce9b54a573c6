// Stand-in for the Baidu map SDK's MapStatusUpdate: a change of the map's target and/or zoom,
// applied by BaiduMap.setMapStatus/animateMapStatus.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdate {
	/** Null keeps the current target. */
	final LatLng target;
	/** NaN keeps the current zoom. */
	final float zoom;

	MapStatusUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
