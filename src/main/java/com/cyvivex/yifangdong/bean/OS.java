/*
 * Lists the two device platforms, ios and android, used by DeviceInfo.os.
 */
package com.cyvivex.yifangdong.bean;

public enum OS {

	/**
	 * ios
	 */
	ios,

	/**
	 * android
	 */
	android;

}
