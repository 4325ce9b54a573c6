/*
 * Thin wrappers over Android's Log. The one-argument forms use the app's fixed tag, and the
 * two-argument error form uses the caller's tag.
 */
package com.cyvivex.yifangdong.util;

import android.util.Log;

/**
 * 日志输出
 */
public class Trace {

	private static final String TAG = "yifangdong";

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void i(String msg) {
		Log.i(TAG, msg);
	}
}
