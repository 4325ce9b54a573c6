/*
 * Carries one Comment in a public field, which the constructor sets.
 */
package com.cyvivex.yifangdong.event;

import com.cyvivex.yifangdong.bean.Comment;

/**
 * 添加评论
 *
 */
public class AddCommentEvent {

	public Comment comment;
	
	public AddCommentEvent(Comment comment) {
		this.comment = comment;
	}
}
