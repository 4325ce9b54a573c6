/*
 * Builds a Smack chat message from a ChatMsgEntity and sends it through ChatManager, marking it as
 * a picture or as text. The sender address is the user's mobile number followed by @ and
 * ConnectionUtil.SERVER_IP. A picture is sent with the entity's body unchanged.
 */
package com.cyvivex.yifangdong.ui.chat;

import com.cyvivex.yifangdong.ui.chat.util.ConnectionUtil;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cyvivex.yifangdong.common.DataCenter;
import com.cyvivex.yifangdong.ui.chat.bean.ChatMsgEntity;
import com.cyvivex.yifangdong.ui.chat.bean.MsgType;
import com.cyvivex.yifangdong.ui.chat.bean.XMPPMessage;
import com.cyvivex.yifangdong.util.Util;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

/**
 * When run, sends one chat message to friendAddr over the connection held by DataCenter. A message
 * that cannot be sent (no connection, or the connection lost) is told in a toast.
 */
public class SendMsg implements Runnable {

	private ChatMsgEntity cme;
	private String friendAddr = "";

	public SendMsg(ChatMsgEntity cme, String addr) {
		this.cme = cme;
		friendAddr = addr;
	}

	@Override
	public void run() {
		XMPPConnection connection = DataCenter.getInstance().getConnection();
		if (connection == null) {
			showFailure();
			return;
		}
		ChatManager chatManager = ChatManager.getInstanceFor(connection);
		// A new Chat is created for every send, with no message listener of its own.
		Chat chat = chatManager.createChat(friendAddr, null);
		Log.i("upload", "addr=" + friendAddr);
		Message msg = new Message();
		msg.setBody(cme.getMessage());
		msg.setType(Message.Type.chat);
		msg.setFrom(DataCenter.getInstance().getUserInfo().mobile + "@" + ConnectionUtil.SERVER_IP);
		msg.setTo(friendAddr);
		// The wrapper carries the file type with the message, so the receiving side can tell
		// pictures from text.
		XMPPMessage m = new XMPPMessage(msg);
		if (cme.getMsgType() == MsgType.PIC) {
			m.setFileType(MsgType.PIC);

		} else {
			m.setFileType(MsgType.TEXT);
		}
		try {
			chat.sendMessage(m);
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
			showFailure();
		}
	}

	private void showFailure() {
		// The toast is posted to the main looper because run() may execute off the UI thread, and
		// toasts must be shown on the UI thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Util.showToast("消息发送失败，请确认网络是否正常");
			}
		});
	}
}
