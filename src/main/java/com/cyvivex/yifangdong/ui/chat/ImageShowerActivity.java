/*
 * Full-screen viewer for a local picture: onCreate decodes the file named by the "imgPath" intent
 * extra and shows it, and any touch closes the activity.
 */
package com.cyvivex.yifangdong.ui.chat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.cyvivex.yifangdong.R;

public class ImageShowerActivity extends Activity{
	private ImageView showPic;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_imageshower);
		String path = getIntent().getStringExtra("imgPath");
		Log.i("IMG", "show"+path);
		Bitmap bp = BitmapFactory.decodeFile(path);
		showPic = (ImageView) findViewById(R.id.showPic);
		showPic.setImageBitmap(bp);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Finishing on the first touch event means that a single tap dismisses the viewer.
		finish();
		return super.onTouchEvent(event);
	}
}
