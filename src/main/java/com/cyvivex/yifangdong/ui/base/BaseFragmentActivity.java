/*
 * Minimal FragmentActivity base that stores the activity itself in the public context field during
 * onCreate. Subclasses and their inner classes can use context only after super.onCreate has run.
 */
package com.cyvivex.yifangdong.ui.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * FragmentActivity twin of BaseActivity for the tab screens. Subclasses set their layout before
 * super.onCreate.
 */
public class BaseFragmentActivity extends FragmentActivity {
	public Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
	}

}
