// Stand-in for the Baidu map SDK's BitmapDescriptor: the image of a marker, either a bitmap or a
// drawable resource read when the map first needs it.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public class BitmapDescriptor {
	private Bitmap bitmap;
	private final int resourceId;

	BitmapDescriptor(Bitmap bitmap, int resourceId) {
		this.bitmap = bitmap;
		this.resourceId = resourceId;
	}

	/** The image; null when the resource is not a drawable with a size. */
	Bitmap getBitmap(Context context) {
		if (bitmap == null && resourceId != 0) {
			Drawable d = context.getResources().getDrawable(resourceId);
			int w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
			if (w > 0 && h > 0) {
				bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				d.setBounds(0, 0, w, h);
				d.draw(new Canvas(bitmap));
			}
		}
		return bitmap;
	}
}
