/*
 * Holds a list of comments and a size that stays -1 unless the parsed data sets it.
 */
package com.cyvivex.yifangdong.bean;

import java.util.List;

public class CommentListResponse {

	public List<Comment> comments;
	public int size = -1;
}
