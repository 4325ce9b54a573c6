/*
 * Mutable pair that PreferenceUtil.commitImg turns into one preference, with the id as text for
 * the key; imgId stays 0 until set.
 */
package com.cyvivex.yifangdong.ui.chat.bean;

/**
 * 本地缓存的图片: the server file id and the path of its downloaded copy.
 */
public class LocalImg {
	private int imgId;
	private String path;

	public int getImgId() {
		return imgId;
	}

	public void setImgId(int imgId) {
		this.imgId = imgId;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
