package com.cyvivex.yifangdong.util;

import android.os.Environment;

/**
 * 常量
 */
public class Constants {

	/**
	 * 拍照、选图、下载图片的临时目录（以 / 结尾）
	 */
	public static final String IMAGE_PHOTO_TMP_PATH = Environment.getExternalStorageDirectory().getPath()
			+ "/yifangdong/photo/";

	/**
	 * 头像已更新
	 */
	public static boolean updateImg = false;
}
