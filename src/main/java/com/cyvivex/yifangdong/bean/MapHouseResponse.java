/*
 * Response holder for a flat list of MapHouseInfo entries in houseMap.
 */
package com.cyvivex.yifangdong.bean;

import com.cyvivex.yifangdong.bean.data.MapHouseInfo;

import java.util.List;

public class MapHouseResponse {

	public List<MapHouseInfo> houseMap;

}
