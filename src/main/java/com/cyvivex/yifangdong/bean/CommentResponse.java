/*
 * Response holder for a single Comment in the comment field.
 */
package com.cyvivex.yifangdong.bean;

public class CommentResponse {

	public Comment comment;

}
