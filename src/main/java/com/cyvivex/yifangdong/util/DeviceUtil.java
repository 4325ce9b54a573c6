/*
 * Builds a new DeviceInfo on each call from the secure settings id and the build model; nothing is
 * cached between calls.
 */
package com.cyvivex.yifangdong.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.cyvivex.yifangdong.bean.DeviceInfo;

public class DeviceUtil {

	/**
	 * The device's id (ANDROID_ID) and model, as HttpUtils sends them in its "client" header.
	 */
	public static DeviceInfo getDevice(Context context) {
		DeviceInfo info = new DeviceInfo();
		info.uuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		info.model = Build.MODEL;
		return info;
	}
}
