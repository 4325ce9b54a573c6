/*
 * Small helper built fresh for every touch. It keeps the event, the focused view and the input
 * method manager, and hide() compares the touch point with the view's bounds before asking the
 * manager to close the keyboard.
 */
package com.cyvivex.yifangdong.ui.auth;

import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * 触点在当前输入框之外时收起键盘. The auth screens call hide() from dispatchTouchEvent with the
 * focused view.
 */
public class HideKeyword {
	private MotionEvent ev;
	private View v;
	private InputMethodManager imm;

	public HideKeyword(MotionEvent ev, View v, InputMethodManager imm) {
		this.ev = ev;
		this.v = v;
		this.imm = imm;
	}

	/**
	 * Acts only on a touch down outside the focused EditText.
	 */
	public void hide() {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && isShouldHideInput()) {
			if (imm != null) {
				// Uses the focused view's window token, so the keyboard attached to that window is
				// the one closed.
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		}
	}

	private boolean isShouldHideInput() {
		if (v != null && (v instanceof EditText)) {
			int[] leftTop = { 0, 0 };
			// The bounds are window coordinates, to match the event coordinates an Activity
			// receives in dispatchTouchEvent. Example: a view at (100,200) that is 300x50 keeps
			// the keyboard open for touches with 100<x<400 and 200<y<250.
			v.getLocationInWindow(leftTop);
			int left = leftTop[0], top = leftTop[1], bottom = top + v.getHeight(), right = left + v.getWidth();
			// The bounds are strict, so a touch on the edge counts as outside.
			if (ev.getX() > left && ev.getX() < right && ev.getY() > top && ev.getY() < bottom) {
				return false;
			} else {
				return true;
			}
		}
		// When nothing has focus, or the focused view is not an EditText, the keyboard is never
		// hidden.
		return false;
	}
}
