// Stand-in for the Baidu map SDK's OverlayOptions: the description of something to draw on the
// map, given to BaiduMap.addOverlay. Markers (MarkerOptions) are the only kind the app uses.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
