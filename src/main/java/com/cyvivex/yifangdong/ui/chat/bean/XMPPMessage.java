package com.cyvivex.yifangdong.ui.chat.bean;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * Message whose XML carries an extra filetype attribute in the opening tag.
 */
public class XMPPMessage extends Message {
	private XmlStringBuilder builder;
	private int             fileType = 2;

	public XMPPMessage() {
		super();
		// The XML is captured once here, so a body or recipient set afterwards never reaches
		// toXML().
		builder = super.toXML();
		fileType = 0;
	}

	public XMPPMessage(int filetype) {
		super();
		builder = super.toXML();
		fileType = filetype;
	}

	public XMPPMessage(Message m) {
		super();
		// fileType keeps its field default of 2 here.
		builder = m.toXML();
	}

	@Override
	public XmlStringBuilder toXML() {
		// insert the filetype attribute into the opening <message tag
		StringBuilder sb = new StringBuilder(builder.toString());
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
