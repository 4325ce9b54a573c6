/*
 * Response whose house field wraps a FavoriteData that holds the list of favorite HouseInfo
 * entries.
 */
package com.cyvivex.yifangdong.bean;

import com.cyvivex.yifangdong.bean.data.HouseInfo;

import java.util.List;

public class FavoriteResponse {

	public FavoriteData house;
	
	public static class FavoriteData
	{
		public List<HouseInfo> favoriteHouses;
	}
	
	
}
