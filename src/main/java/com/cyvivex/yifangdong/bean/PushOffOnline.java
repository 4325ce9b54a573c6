/*
 * Push registration record with a registration id, a device code that defaults to 1, a user id and
 * a mobile number.
 */
package com.cyvivex.yifangdong.bean;

public class PushOffOnline {

	public String registrationID;
	public int device = 1;
	public int userid;
	public String mobile;
}
