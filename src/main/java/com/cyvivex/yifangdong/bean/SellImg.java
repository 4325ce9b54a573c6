/*
 * Bean that ties a server file id and an image category to the local File it was downloaded to. It
 * has getters and setters only, with no checks, so each field is null until it is set.
 */
package com.cyvivex.yifangdong.bean;

import java.io.File;

/**
 * 房源的一张已下载图片（编辑房源时用）
 */
public class SellImg {

	/**
	 * File id on the server.
	 */
	private String id;

	/**
	 * houseImg (house photos), idenImg or IDimg (the two certificate groups).
	 */
	private String type;

	/**
	 * The downloaded copy.
	 */
	private File file;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}
}
