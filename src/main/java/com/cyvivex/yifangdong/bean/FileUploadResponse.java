/*
 * Response holder for the list of FileItemInfo entries in its files field.
 */
package com.cyvivex.yifangdong.bean;

import com.cyvivex.yifangdong.bean.data.FileItemInfo;

import java.util.List;

public class  FileUploadResponse{

	public List<FileItemInfo> files;

}
