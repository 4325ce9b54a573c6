/*
 * Callback that ReceiveMsgCenter.tellEveryone invokes with each received chat message, declared
 * alongside three int status codes.
 */
package com.cyvivex.yifangdong.ui.chat;

import com.cyvivex.yifangdong.ui.chat.bean.ChatMsgEntity;

public interface MsgObserver {
	public static final int RECEIVE_NEW_MSG = 0;
	public static final int LOGIN_SUCCESS = 1;
	public static final int LOGIN_UNSUCCESS = 2;
	public void update(ChatMsgEntity result);
}
