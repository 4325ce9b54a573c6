package com.cyvivex.yifangdong.ui.chat;

import com.cyvivex.yifangdong.common.DataCenter;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.ObservableReader;
import org.jivesoftware.smack.util.ReaderListener;

public class ReadMsg extends XMPPTCPConnection{
	private ObservableReader debugReader;
	
	public ReadMsg(ConnectionConfiguration config) {
		super(config);
		// Wraps reader as it is now; initDebugger wraps each reader the connection opens later.
		debugReader = new ObservableReader(reader);
	}

	/**
	 * Runs each time the connection opens its reader (at connect and again after TLS). What the
	 * wrapped reader reads is kept in DataCenter: ReceiveMsgCenter reads the raw message there,
	 * with the filetype attribute that the parsed message drops.
	 */
	@Override
	protected void initDebugger() {
		super.initDebugger();
		debugReader = new ObservableReader(reader);
		debugReader.addReaderListener(new ReaderListener() {
			@Override
			public void read(String str) {
				DataCenter.getInstance().setMessage(str);
			}
		});
		reader = debugReader;
	}

	public ObservableReader getDebugReader() {
		return debugReader;
	}

	public void setDebugReader(ObservableReader debugReader) {
		this.debugReader = debugReader;
	}

}
