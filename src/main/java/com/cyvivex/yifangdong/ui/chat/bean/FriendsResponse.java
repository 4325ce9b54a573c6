/*
 * Wrapper whose one field carries a single Friend record.
 */
package com.cyvivex.yifangdong.ui.chat.bean;

public class FriendsResponse {
	public Friend user;
}
