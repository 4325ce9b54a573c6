// Stand-in for the Baidu map SDK's MapView: a ViewGroup (usable from XML) that shows a BaiduMap.
// Its children are, in order, the map surface, the maker's logo, the zoom buttons and the scale
// bar. A drag on the map pans it, a tap clicks the marker under the finger or else the map, and
// every touch goes to the map's touch listener.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ZoomControls;

public class MapView extends ViewGroup {
	private final BaiduMap map;
	private final View surface;
	private final View scale;
	private final int touchSlop;
	private float downX, downY, lastX, lastY;
	private boolean dragging;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		map = new BaiduMap(this);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		float density = getResources().getDisplayMetrics().density;

		surface = new View(context) {
			@Override
			protected void onDraw(Canvas canvas) {
				map.draw(canvas);
			}
		};
		addView(surface);

		// The logo view gets no image, so nothing shows where the SDK draws its logo.
		ImageView logo = new ImageView(context);
		logo.setContentDescription("百度地图");
		addView(logo);

		ZoomControls zoom = new ZoomControls(context);
		zoom.setOnZoomInClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				map.zoomBy(1);
			}
		});
		zoom.setOnZoomOutClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				map.zoomBy(-1);
			}
		});
		addView(zoom);

		// A fixed bar with no distance label that never changes with the zoom, unlike the SDK's
		// scale control, which shows a distance that follows the zoom.
		scale = new View(context);
		scale.setBackgroundColor(0xFF333333);
		addView(scale, new LayoutParams((int) (60 * density), (int) (2 * density)));
	}

	public BaiduMap getMap() {
		return map;
	}

	public void showScaleControl(boolean show) {
		scale.setVisibility(show ? VISIBLE : GONE);
	}

	/** Nothing runs in the background, so pausing, resuming and destroying have nothing to do. */
	public void onPause() {
	}

	public void onResume() {
	}

	public void onDestroy() {
	}

	/** The map's size in pixels; before the first layout, the screen's. */
	int mapWidth() {
		return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
	}

	int mapHeight() {
		return getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
	}

	void invalidateMap() {
		surface.invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	/** The surface fills the view; logo and scale bar sit bottom left, the zoom buttons bottom right. */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = r - l, h = b - t;
		int margin = (int) (8 * getResources().getDisplayMetrics().density);
		int left = margin, bottom = h - margin;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int cw = child.getMeasuredWidth(), ch = child.getMeasuredHeight();
			if (child == surface) {
				child.layout(0, 0, w, h);
			} else if (child instanceof ZoomControls) {
				child.layout(w - margin - cw, h - margin - ch, w - margin, h - margin);
			} else if (child.getVisibility() != GONE) {
				child.layout(left, bottom - ch, left + cw, bottom);
				bottom -= ch + margin;
			}
		}
	}

	/**
	 * Only one-finger drags and taps are read, so here the zoom changes only through the buttons
	 * or a status update, while the SDK's MapView also zooms on a pinch or a double tap.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = x;
			downY = lastY = y;
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			if (!dragging && Math.hypot(x - downX, y - downY) > touchSlop) {
				dragging = true;
			}
			if (dragging) {
				map.moveBy(x - lastX, y - lastY);
				lastX = x;
				lastY = y;
			}
			break;
		default:
			break;
		}
		map.touched(event);
		if (event.getActionMasked() == MotionEvent.ACTION_UP && !dragging) {
			map.tapped(x, y);
		}
		return true;
	}
}
