/*
 * Response whose house field holds a single house id and a userid.
 */
package com.cyvivex.yifangdong.bean;

public class PubHouseResponse {

	public ResponseData house;

	public static class ResponseData {
		public int id;

		public int userid;
	}
}
