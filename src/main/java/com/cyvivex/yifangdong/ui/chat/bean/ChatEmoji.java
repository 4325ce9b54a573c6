/*
 * Immutable value for one emoji grid cell; FaceConversionUtil builds these from its asset table
 * and pads pages with them.
 */
package com.cyvivex.yifangdong.ui.chat.bean;

/**
 * 一个表情: its drawable id and the code text (e.g. "[微笑]") that stands for it in a message.
 * An empty character marks a blank cell or the delete key.
 */
public class ChatEmoji {
	private int id;
	private String character;

	public ChatEmoji(int id, String character) {
		this.id = id;
		this.character = character;
	}

	public int getId() {
		return id;
	}

	public String getCharacter() {
		return character;
	}
}
