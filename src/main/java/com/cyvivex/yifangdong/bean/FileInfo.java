/*
 * Serializable metadata for a stored file: id, url, extension, MIME type, an int hash and a
 * length.
 */
package com.cyvivex.yifangdong.bean;

import java.io.Serializable;

public class FileInfo implements Serializable{

	private static final long serialVersionUID = 409948802604059108L;
	
	public int id;
	
	public String url;

	public String extension;
	
	public String mimetype;
	
	public int hash;
	
	public int length;
	
	
}
