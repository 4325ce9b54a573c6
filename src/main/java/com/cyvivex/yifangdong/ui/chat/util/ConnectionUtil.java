/*
 * Opens the chat session. getConnection builds a Smack configuration for SERVER_IP with TLS
 * required and wraps it in a ReadMsg, without connecting. connectOpenfire then connects, logs in
 * with the current user's credentials from DataCenter, stores the connection there and announces
 * presence. It returns true only if every step finished; a thrown exception is printed and gives
 * false.
 */
package com.cyvivex.yifangdong.ui.chat.util;

import android.content.Context;

import com.cyvivex.yifangdong.common.DataCenter;
import com.cyvivex.yifangdong.ui.chat.ReadMsg;

import java.io.IOException;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;

public class ConnectionUtil {
	/**
	 * Read once at class load; the JVM property yifangdong.chat overrides the default host.
	 */
	public static final String SERVER_IP = System.getProperty("yifangdong.chat", "chat-server.example");//服务器地址
	private static ConnectionConfiguration configuration  = null;
	private static XMPPConnection          connection     = null;
	/**
	 * Each call runs Smack's Android setup and replaces both static fields with new objects.
	 */
	public static XMPPConnection getConnection(Context context){
		SmackAndroid.init(context);
		configuration = new ConnectionConfiguration(SERVER_IP);
		// Smack's debugger would write every stanza, chat text and login included, to the log. ReadMsg
		// reads the raw stream without it.
		configuration.setDebuggerEnabled(false);
	    // In required mode the connection fails unless TLS is negotiated.
	    configuration.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
		connection    = new ReadMsg(configuration);
		return connection;
	}
	
	public static boolean connectOpenfire(Context context){
		boolean b = false;
		try {
			XMPPConnection connection = ConnectionUtil.getConnection(context);
			connection.connect();
				connection.login(DataCenter.getInstance().getUserInfo().mobile,DataCenter.getInstance().getUserInfo().chatpass);
				// Stored only after login returns, so a failed connect or login leaves
				// DataCenter's earlier connection untouched.
				DataCenter.getInstance().setConnection(connection);
				Presence p = new Presence(Presence.Type.available);
				connection.sendPacket(p);
				b = true;
		} catch (SmackException.ConnectionException e) {
			e.printStackTrace();
		} catch (SmackException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XMPPException e) {
			e.printStackTrace();
		}
		return b;
	}	
}
