package com.cyvivex.yifangdong.ui.chat;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.ObservableReader;

public class ReadMsg extends XMPPTCPConnection{
	private ObservableReader debugReader;
	
	public ReadMsg(ConnectionConfiguration config) {
		super(config);
		// Wraps reader as it is now. If the connection later replaces reader, debugReader keeps
		// the old one unless setDebugReader is called.
		debugReader = new ObservableReader(reader);
	}

	public ObservableReader getDebugReader() {
		return debugReader;
	}

	public void setDebugReader(ObservableReader debugReader) {
		this.debugReader = debugReader;
	}

}
