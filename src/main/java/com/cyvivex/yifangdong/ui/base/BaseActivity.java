/*
 * Base activity that looks up a shared title bar (left and right nav areas, title text, icons) and
 * wires it up. A click on the left area calls backAction, and a click on the right area calls
 * funcAction with the clicked view. Subclasses override these two methods to change behaviour. It
 * also exposes the activity as a context and creates one ProgressDialog for subclasses.
 */
package com.cyvivex.yifangdong.ui.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvivex.yifangdong.R;

public class BaseActivity extends Activity {
	public Context context;
	public LinearLayout left_nav_ll,right_nav_ll;
	public ImageView left_nav_iv,right_nav_iv;
	public TextView title_tv,right_nav_tv;
	public ProgressDialog progressDialog=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		left_nav_ll = (LinearLayout) findViewById(R.id.left_nav_ll);
		left_nav_iv = (ImageView) findViewById(R.id.left_nav_iv);
		title_tv = (TextView) findViewById(R.id.title_tv);
		right_nav_ll = (LinearLayout) findViewById(R.id.right_nav_ll);
		right_nav_tv = (TextView) findViewById(R.id.right_nav_tv);
		right_nav_iv = (ImageView) findViewById(R.id.right_nav_iv);
		// Each nav area gets a listener only if findViewById found it, so layouts without these
		// views leave the fields null.
		if (left_nav_ll != null) {
			left_nav_ll.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					backAction();
				}
			});
		}
		if (right_nav_ll != null) {
			right_nav_ll.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					funcAction(v);
				}
			});
		}
		// The progress dialog is created but not shown.
		context = this;
		progressDialog = new ProgressDialog(context);

	}

	public void backAction() {
		finish();
	}

	/**
	 * Empty by default, so a right-area click does nothing unless a subclass overrides this.
	 */
	public void funcAction(View v) {

	}

	public void setTitle(String title) {
		title_tv.setText(title);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	public void onBackClick() {
		this.finish();
	}

	public Activity getActivity() {
		return this;
	}

}
