/*
 * Carries one Comment in a public field, set by the constructor.
 */
package com.cyvivex.yifangdong.event;

import com.cyvivex.yifangdong.bean.Comment;

/**
 * 添加回复
 *
 */
public class AddReplyEvent {

	public Comment comment;
	
	public AddReplyEvent(Comment comment) {
		this.comment = comment;
	}
}
