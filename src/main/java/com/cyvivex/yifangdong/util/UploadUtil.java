/*
 * Holds only a nested listener type that declares no methods.
 */
package com.cyvivex.yifangdong.util;

public class UploadUtil {

	/**
	 * Listener for an upload's progress. PubHouseStep3Activity.uploadImgs takes one (and is given
	 * null); nothing calls it back.
	 */
	public interface OnUploadProcessListener {
	}
}
