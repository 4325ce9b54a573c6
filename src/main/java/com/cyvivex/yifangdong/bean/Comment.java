/*
 * Serializable data holder for one comment, with its ids, the replier and replied-to names, a
 * creation time as text, and a level. Nested replies sit in the comments list, so comments can
 * form a tree.
 */
package com.cyvivex.yifangdong.bean;

import java.io.Serializable;
import java.util.List;

public class Comment implements Serializable {

	private static final long serialVersionUID = -5922189613660842162L;
	public int commentid;
	public String content;
	public String createtime;
	public int houseid;
	public int id;
	public int level;
	public int repliedid;
	public String repliedname;
	public int replyid;
	public String replyname;
	public int photoid;
	public List<Comment> comments;

	@Override
	public String toString() {
		// Leaves out the nested comments list, so printing a comment never walks its replies.
		return "Comment [commentid=" + commentid + ", content=" + content + ", createtime=" + createtime
				+ ", houseid=" + houseid + ", id=" + id + ", level=" + level + ", repliedid=" + repliedid
				+ ", repliedname=" + repliedname + ", replyid=" + replyid + ", replyname=" + replyname + ", photoid="
				+ photoid + "]";
	}
	
}
