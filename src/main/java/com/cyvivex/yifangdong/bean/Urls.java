/*
 * Builds the server base URL and the storage URL from the yifangdong.server system property, and
 * falls back to a built-in default when it is not set.
 */
package com.cyvivex.yifangdong.bean;

public class Urls {

	/**
	 * 服务器地址
	 */
	public final static String BASE_DOMAIN = System.getProperty("yifangdong.server", "https://203.0.113.10:30013");

	public final static String BASE_URL = BASE_DOMAIN;

	public final static String URL_STORAGE = BASE_DOMAIN + "/storage/";

}
