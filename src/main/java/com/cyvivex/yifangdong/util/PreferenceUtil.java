/*
 * Every read and write goes through one private preferences file, looked up again from the
 * application object each time, so callers share state by key alone. commitImg reuses the string
 * slot with a numeric key.
 */
package com.cyvivex.yifangdong.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyvivex.yifangdong.YiFangdongApp;
import com.cyvivex.yifangdong.ui.chat.bean.LocalImg;

/**
 * The app's settings, in one SharedPreferences file of the application.
 */
public class PreferenceUtil {

	private static SharedPreferences getPreferences() {
		return YiFangdongApp.getInstance().getSharedPreferences("yifangdong", Context.MODE_PRIVATE);
	}

	public static String getString(String key, String defValue) {
		return getPreferences().getString(key, defValue);
	}

	public static int getInt(String key, int defValue) {
		return getPreferences().getInt(key, defValue);
	}

	public static void commitString(String key, String value) {
		// commit writes to storage before it returns, so the calling thread waits for the write.
		getPreferences().edit().putString(key, value).commit();
	}

	public static void commitInt(String key, int value) {
		getPreferences().edit().putInt(key, value).commit();
	}

	/**
	 * Remembers the local copy of a downloaded image: the key is the image id as text, the value
	 * its path (MsgListAdapter reads it back with getString).
	 */
	public static void commitImg(LocalImg img) {
		// For example, image 57 saved at a path is stored under the key "57", with the path as the
		// value.
		commitString(String.valueOf(img.getImgId()), img.getPath());
	}
}
