package com.cyvivex.yifangdong.ui.chat.bean;

/**
 * Content kinds as ints; XMPPMessage uses TEXT as its field default and 0 in its no-arg constructor.
 */
public class MsgType {
	public static final int PIC = 1;
	public static final int TEXT = 2;
}
