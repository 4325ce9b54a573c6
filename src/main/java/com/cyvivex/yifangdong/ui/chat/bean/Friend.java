/*
 * Public-field record of one chat contact's profile, with no behavior.
 */
package com.cyvivex.yifangdong.ui.chat.bean;

public class Friend {
	public int id;
	public String name;
	public int photo;
	public int sex;
	public String mobile;
	public String createtime;
}
