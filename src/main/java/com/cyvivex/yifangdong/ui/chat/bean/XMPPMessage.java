package com.cyvivex.yifangdong.ui.chat.bean;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * Message whose XML carries an extra filetype attribute in the opening tag.
 */
public class XMPPMessage extends Message {
	private XmlStringBuilder builder;
	private int             fileType = MsgType.TEXT;

	public XMPPMessage() {
		super();
		// No XML is captured here: toXML() reads this message as it is when sent, body and
		// recipient included.
		fileType = 0;
	}

	public XMPPMessage(int filetype) {
		super();
		fileType = filetype;
	}

	public XMPPMessage(Message m) {
		super();
		// fileType keeps its field default of 2 here. The XML is m's as it is now.
		builder = m.toXML();
	}

	@Override
	public XmlStringBuilder toXML() {
		// insert the filetype attribute into the opening <message tag
		StringBuilder sb = new StringBuilder((builder != null ? builder : super.toXML()).toString());
		String        s  = " filetype='" + fileType + "' ";
		// Index 8 is the space after "<message". The serialized text must begin with "<message "
		// for the attribute to land inside the tag.
		sb.replace(8, 9, s);
		XmlStringBuilder x = new XmlStringBuilder();
		x.append(sb.toString());
		return x;
	}

	public int getFileType() {
		return fileType;
	}

	public void setFileType(int fileType) {
		this.fileType = fileType;
	}
}
