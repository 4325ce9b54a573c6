/*
 * Serializable bundle of the peer's details passed to the chat screen. It has no logic, and every
 * field keeps its Java default (null or 0) until the starting screen sets it. So a last_activity
 * of 0 matches none of the listed origins.
 */
package com.cyvivex.yifangdong.ui.chat.bean;

import java.io.Serializable;

/**
 * ChatActivity的启动参数(extra "tran"). addr is the peer's chat address (mobile@domain), photo its
 * head image file id, last_activity which screen started the chat (1 ChatListActivity,
 * 2 ChatSearchUser, 3 a house detail screen).
 */
public class TranChatBean implements Serializable {
	private String name;
	private String addr;
	private int photo;
	private int last_activity;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddr() {
		return addr;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}

	public int getPhoto() {
		return photo;
	}

	public void setPhoto(int photo) {
		this.photo = photo;
	}

	public int getLast_activity() {
		return last_activity;
	}

	public void setLast_activity(int last_activity) {
		this.last_activity = last_activity;
	}
}
