/*
 * Search result holder. houseMap nests the house list with its own size, and there is also a
 * top-level size and a uid.
 */
package com.cyvivex.yifangdong.bean;

import com.cyvivex.yifangdong.bean.data.HouseInfo;

import java.util.List;

public class HouseSearchResponse {

	public HouseMap houseMap;

	public int size;

	public String uid;
	
	public static class HouseMap
	{
		public List<HouseInfo> houses;
		
		public int size;
	}

}
