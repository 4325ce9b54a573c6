/*
 * Compile-time constants for the chat code: an intent action and a back-key action string, the
 * server address and port, a SharedPreferences key for "IP:Port", a database name, the key for
 * outgoing message text and a notification id.
 */
package com.cyvivex.yifangdong.ui.chat;

public class Constants {
	/**
	 * Intent的action
	 */
	public static final String ACTION = "com.way.message";
	/**
	 *  服务器的IP
	 */
	public static final String SERVER_IP = "192.168.1.110";
	/**
	 *  服务器的端口号
	 */
	public static final int SERVER_PORT = 8080;
	
	public static final int REGISTER_FAIL = 0;
	/**
	 * "IP:Port" SharedPreferences的key
	 */
	public static final String IP_PORT = "ipPort";
	
	public static final String SAVE_USER = "saveUser";
	
	public static final String DBNAME = "qq.db";
	/**
	 * 要发送的消息内容的key
	 */
	public static final String MSGKEY = "message";
	/**
	 * 通知栏的消息id
	 */
	public static final int NOTIFY_ID = 2321;
	
	public static final String BACKKEY_ACTION = "com.way.backKey";
}
