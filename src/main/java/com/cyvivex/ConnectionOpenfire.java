/*
 * Builds a Smack XMPP TCP connection to the given host on port 5222 with TLS required. getConn
 * only creates the connection and keeps it in the field; it does not connect or log in.
 */
package com.cyvivex;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

public class ConnectionOpenfire {
	private XMPPConnection conn;

	/**
	 * 获取聊天连接
	 * 
	 * @return conn
	 * @throws Exception
	 */
	public XMPPConnection getConn(String serverip) throws Exception {
		conn = null;
		ConnectionConfiguration connConfig = new ConnectionConfiguration(serverip, 5222);

		// With TLS required, the later connect fails if the server cannot negotiate TLS.
		connConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.required);

		// 创建对象
		conn = new XMPPTCPConnection(connConfig);

		return conn;
	}

}
