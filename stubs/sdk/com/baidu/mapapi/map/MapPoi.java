// Stand-in for the Baidu map SDK's MapPoi: a named place printed on the map's own tiles. This map
// draws no such places, so OnMapClickListener.onMapPoiClick is never called and the app reads
// nothing from it.
package com.baidu.mapapi.map;

public class MapPoi {
}
