/*
 * Holds the logged-in user as the data-package UserInfo, not the empty bean class of the same
 * name.
 */
package com.cyvivex.yifangdong.bean;

public class UserLoginResponse {

	public com.cyvivex.yifangdong.bean.data.UserInfo user;
	
}
