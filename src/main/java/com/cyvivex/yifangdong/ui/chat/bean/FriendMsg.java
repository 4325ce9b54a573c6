/*
 * Serializable row for a chat conversation list, holding the peer's name, last message time and
 * text, an int head image, and online, unread, owner and peer-address values. The four-argument
 * constructor fills only the display fields and clears the online flag. Owner, userAddr and newMsg
 * keep their defaults until their setters run. Being Serializable, a row can travel in an Intent
 * extra or Bundle.
 */
package com.cyvivex.yifangdong.ui.chat.bean;

import java.io.Serializable;

public class FriendMsg implements Serializable{
	private String name;
	private String last_Chat_time;
	private String last_msg;
	private int head_img;
	private boolean isOnline;
	/**
	 * True marks the conversation unread; DateConvertUtil.existNewMsg returns true as soon as it
	 * meets one row with this set.
	 */
	private boolean newMsg;
	private String owner;//拥有者
	private String userAddr;
	
	public boolean isNewMsg() {
		return newMsg;
	}

	public void setNewMsg(boolean newMsg) {
		this.newMsg = newMsg;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getUserAddr() {
		return userAddr;
	}

	public void setUserAddr(String userAddr) {
		this.userAddr = userAddr;
	}

	public FriendMsg() {
		
	}

	public FriendMsg(String name, String last_Chat_time, String last_msg,
			int head_img) {
		this.name = name;
		this.last_Chat_time = last_Chat_time;
		this.last_msg = last_msg;
		this.head_img = head_img;
		isOnline = false;
	}
	
	public boolean isOnline() {
		return isOnline;
	}

	public void setOnline(boolean isOnline) {
		this.isOnline = isOnline;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLast_Chat_time() {
		return last_Chat_time;
	}

	public void setLast_Chat_time(String last_Chat_time) {
		this.last_Chat_time = last_Chat_time;
	}

	public String getLast_msg() {
		return last_msg;
	}

	public void setLast_msg(String last_msg) {
		this.last_msg = last_msg;
	}

	public int getHead_img() {
		return head_img;
	}

	public void setHead_img(int head_img) {
		this.head_img = head_img;
	}
	
}
