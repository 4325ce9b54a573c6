// Stand-in for the Baidu map SDK's BaiduMap: the model behind a MapView. It keeps the map status
// (target and zoom, with the visible bounds worked out from them and the view's size), the markers,
// the user's location and the listeners, projects between points and screen pixels, and draws.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapTouchListener {
		void onTouch(MotionEvent event);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);

		boolean onMapPoiClick(MapPoi poi);
	}

	/** Metres in one degree of latitude. */
	private static final double METRES_PER_DEGREE = 111320;

	private final MapView view;
	/** The map opens on Beijing's centre at zoom 12 until the app moves it. */
	private LatLng target = new LatLng(39.915, 116.404);
	private float zoom = 12;
	/** Kept in stacking order: a higher zIndex lies on top. */
	private final List<Marker> markers = new ArrayList<Marker>();
	private boolean myLocationEnabled;
	private MyLocationData myLocationData;
	private OnMarkerClickListener markerClickListener;
	private OnMapTouchListener mapTouchListener;
	private OnMapClickListener mapClickListener;

	BaiduMap(MapView view) {
		this.view = view;
	}

	public void setMapStatus(MapStatusUpdate update) {
		if (update.target != null) {
			target = update.target;
		}
		if (!Float.isNaN(update.zoom)) {
			zoom = update.zoom;
		}
		view.invalidateMap();
	}

	/** Moves at once: there is no animation, the end status is the same. */
	public void animateMapStatus(MapStatusUpdate update) {
		setMapStatus(update);
	}

	public MapStatus getMapStatus() {
		LatLngBounds bound = new LatLngBounds(fromScreen(0, view.mapHeight()),
				fromScreen(view.mapWidth(), 0));
		return new MapStatus(target, zoom, bound);
	}

	/** Markers are the only overlays: the options must be MarkerOptions. */
	public Marker addOverlay(OverlayOptions options) {
		// The cast throws for any options other than MarkerOptions, and a Marker comes back; the
		// SDK's addOverlay returns an Overlay and also takes other kinds of options, such as
		// polylines and text.
		Marker marker = new Marker((MarkerOptions) options);
		int i = markers.size();
		while (i > 0 && markers.get(i - 1).zIndex > marker.zIndex) {
			i--;
		}
		markers.add(i, marker);
		view.invalidateMap();
		return marker;
	}

	/** Removes every marker. */
	public void clear() {
		markers.clear();
		view.invalidateMap();
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		view.invalidateMap();
	}

	public void setMyLocationData(MyLocationData data) {
		myLocationData = data;
		view.invalidateMap();
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnMapTouchListener(OnMapTouchListener listener) {
		mapTouchListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	/**
	 * Degrees of longitude per pixel: the whole world is 256 * 2^zoom pixels wide. A degree of
	 * latitude is longer on the ground, so it takes fewer pixels by the cosine of the latitude.
	 */
	private double lngPerPixel() {
		return 360.0 / (256 * Math.pow(2, zoom));
	}

	private double latPerPixel() {
		return lngPerPixel() * Math.cos(Math.toRadians(target.latitude));
	}

	/** The point at a pixel of the view; the target lies at the view's centre. */
	LatLng fromScreen(float x, float y) {
		return new LatLng(target.latitude - (y - view.mapHeight() / 2f) * latPerPixel(),
				target.longitude + (x - view.mapWidth() / 2f) * lngPerPixel());
	}

	PointF toScreen(LatLng point) {
		return new PointF((float) (view.mapWidth() / 2f + (point.longitude - target.longitude) / lngPerPixel()),
				(float) (view.mapHeight() / 2f - (point.latitude - target.latitude) / latPerPixel()));
	}

	/** Drags the map: the content follows the finger, which moved by (dx, dy) pixels. */
	void moveBy(float dx, float dy) {
		target = new LatLng(target.latitude + dy * latPerPixel(), target.longitude - dx * lngPerPixel());
		view.invalidateMap();
	}

	void zoomBy(float amount) {
		// Zoom has no bounds here, so the buttons or a status update can push it to any level,
		// while the SDK keeps the zoom between its minimum and maximum levels.
		zoom += amount;
		view.invalidateMap();
	}

	void touched(MotionEvent event) {
		if (mapTouchListener != null) {
			mapTouchListener.onTouch(event);
		}
	}

	/** A tap: the topmost marker whose icon is under the finger, else the map at that point. */
	void tapped(float x, float y) {
		for (int i = markers.size() - 1; i >= 0; i--) {
			Marker marker = markers.get(i);
			Bitmap icon = marker.icon == null ? null : marker.icon.getBitmap(view.getContext());
			if (icon == null) {
				continue;
			}
			// The icon stands centred on its point, like a pin.
			PointF p = toScreen(marker.position);
			if (x >= p.x - icon.getWidth() / 2f && x <= p.x + icon.getWidth() / 2f
					&& y >= p.y - icon.getHeight() && y <= p.y) {
				if (markerClickListener != null) {
					markerClickListener.onMarkerClick(marker);
				}
				return;
			}
		}
		if (mapClickListener != null) {
			mapClickListener.onMapClick(fromScreen(x, y));
		}
	}

	void draw(Canvas canvas) {
		// A plain fill stands where the SDK draws its map tiles, so no streets or places appear
		// under the markers.
		canvas.drawColor(0xFFF2EFE9);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		for (Marker marker : markers) {
			Bitmap icon = marker.icon == null ? null : marker.icon.getBitmap(view.getContext());
			if (icon != null) {
				PointF p = toScreen(marker.position);
				canvas.drawBitmap(icon, p.x - icon.getWidth() / 2f, p.y - icon.getHeight(), paint);
			}
		}
		if (myLocationEnabled && myLocationData != null) {
			PointF p = toScreen(new LatLng(myLocationData.latitude, myLocationData.longitude));
			// The accuracy circle, in metres turned into pixels, then the dot.
			paint.setColor(0x332196F3);
			canvas.drawCircle(p.x, p.y,
					(float) (myLocationData.accuracy / (latPerPixel() * METRES_PER_DEGREE)), paint);
			paint.setColor(0xFF2196F3);
			canvas.drawCircle(p.x, p.y, 8, paint);
		}
	}
}
