/*
 * Shows where one house sits on a Baidu map. It reads a HouseInfo from the launching intent's
 * extras under "houseInfo", centers the map on its lat/lnt at zoom 17, drops a fixed marker there
 * and puts the address in the title bar. The embedded MapView gets the activity's pause, resume
 * and destroy events passed on to it.
 */
package com.cyvivex.yifangdong.ui.buyhouse;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.cyvivex.yifangdong.R;
import com.cyvivex.yifangdong.bean.data.HouseInfo;

public class MapAddressActivity extends Activity {
	private MapView bMapView;
	private BaiduMap bMap;
	private HouseInfo house;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_address);
		init();
	}

	private void init() {
		bMapView = (MapView) findViewById(R.id.bmapView);
		bMap = bMapView.getMap();
		Bundle bd = getIntent().getExtras();

		// Without extras the map keeps its default view, with no marker and no title, but the back
		// button below is still wired.
		if (bd != null) {

			house = (HouseInfo) bd.get("houseInfo");
			LatLng p = new LatLng(house.lat, house.lnt);
			MapStatus.Builder nextStatus = new MapStatus.Builder();
			nextStatus.target(p);
			// Zoom 17 is applied together with the target in one status update, so the map opens
			// already centered and zoomed on the house.
			nextStatus.zoom(17f);
			MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory
					.newMapStatus(nextStatus.build());
			bMap.setMapStatus(mMapStatusUpdate);

			// An empty bundle is attached as the marker's extra info, so any reader of it finds no
			// keys.
			Bundle b = new Bundle();
			OverlayOptions ooB = new MarkerOptions().position(p)
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.ball))
					.zIndex(9).draggable(false).extraInfo(b);
			bMap.addOverlay(ooB);

			TextView titleView = (TextView) findViewById(R.id.title_bar_text);
			// When the address is null, the title bar keeps the text from the layout.
			if (house.address != null)
				titleView.setText(house.address);

		}
		this.findViewById(R.id.btn_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

	}

	@Override
	protected void onPause() {
		super.onPause();
		// The MapView has its own lifecycle hooks, and each activity callback forwards to the
		// matching one after calling super.
		bMapView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		bMapView.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		bMapView.onDestroy();
	}
}
