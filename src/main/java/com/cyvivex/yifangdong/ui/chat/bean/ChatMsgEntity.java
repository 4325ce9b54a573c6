/*
 * Plain serializable holder for one chat message that passes between screens and lists; it has no
 * logic, so every rule about its fields lives in the code that fills and reads it.
 */
package com.cyvivex.yifangdong.ui.chat.bean;

import java.io.Serializable;

/**
 * 一条聊天消息. comMsg true means received, false sent. msgType 1 is a picture (message holds the
 * local file path, or the uploaded file id while sending), 2 is text.
 */
public class ChatMsgEntity implements Serializable {
	private String name;
	private String date;
	/**
	 * Left unset, this stays 0, as does msgType.
	 */
	private int img;//头像图片id
	private String message;
	/**
	 * Booleans default to false, so a freshly made entity reads as a sent message until
	 * setComMsg(true) is called.
	 */
	private boolean comMsg;
	private String from;
	private int msgType;
	private String owner;//拥有者手机号
	/**
	 * showtime and newMsg also start false until set.
	 */
	private boolean showtime;
	private boolean newMsg;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public int getImg() {
		return img;
	}

	public void setImg(int img) {
		this.img = img;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean getComMsg() {
		return comMsg;
	}

	public void setComMsg(boolean comMsg) {
		this.comMsg = comMsg;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public boolean isShowtime() {
		return showtime;
	}

	public void setShowtime(boolean showtime) {
		this.showtime = showtime;
	}

	public void setNewMsg(boolean newMsg) {
		this.newMsg = newMsg;
	}
}
