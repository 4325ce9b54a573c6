/*
 * Groups PhotoNews items under numbered, named categories; each PhotoNewsContent pairs an id and a
 * name with its news list.
 */
package com.cyvivex.yifangdong.bean;

import com.cyvivex.yifangdong.bean.data.PhotoNews;

import java.util.List;

public class PhotoNewsResponse {

	public List<PhotoNewsContent> photoNews;

	public static class PhotoNewsContent {

		public int id;
		
		public String name;
		
		public List<PhotoNews> news;

	}
	
}
