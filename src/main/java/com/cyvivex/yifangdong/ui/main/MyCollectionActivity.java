/*
 * Shows the “我的收藏” screen: it sets its layout before BaseActivity's onCreate runs, then sets the
 * title.
 */
package com.cyvivex.yifangdong.ui.main;

import android.os.Bundle;

import com.cyvivex.yifangdong.R;
import com.cyvivex.yifangdong.ui.base.BaseActivity;

/**
 * @describe “我的收藏”界面
 */
public class MyCollectionActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_mycollection_layout);
		super.onCreate(savedInstanceState);
		setTitle("我的收藏");
	}

}
