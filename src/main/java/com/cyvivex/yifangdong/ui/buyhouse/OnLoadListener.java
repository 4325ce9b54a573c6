/*
 * Declares a callback with one method, onLoad, that takes no arguments and returns nothing.
 */
package com.cyvivex.yifangdong.ui.buyhouse;

public interface OnLoadListener {
	void onLoad();
}
