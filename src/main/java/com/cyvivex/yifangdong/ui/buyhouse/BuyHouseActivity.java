/*
 * Lets the user browse houses for sale in one of two stacked views: a map whose markers are
 * fetched for the current zoom, region and center, and a paged list filled from a house search. On
 * the map, pans, taps and location fixes move currentPt, and a reverse geocode turns it into a
 * region before requestMarker redraws the markers. Tapping a marker either zooms to its next level
 * and fetches again, or opens a detail popup. In the list, filter choices collect in reqMap, and
 * reqPage writes them into the shared searchHouseRequest before sending it. Results come back
 * through EventBus subscribers, so the activity registers in onCreate and unregisters in
 * onDestroy.
 */
package com.cyvivex.yifangdong.ui.buyhouse;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.cyvivex.yifangdong.R;
import com.cyvivex.yifangdong.bean.HouseSearchResponse;
import com.cyvivex.yifangdong.bean.HouseSearchUtrl;
import com.cyvivex.yifangdong.bean.MapHouseResponse;
import com.cyvivex.yifangdong.bean.SearchHouseRequest;
import com.cyvivex.yifangdong.bean.data.Addr;
import com.cyvivex.yifangdong.bean.data.CourtInfo;
import com.cyvivex.yifangdong.bean.data.HouseInfo;
import com.cyvivex.yifangdong.bean.data.MapHouseInfo;
import com.cyvivex.yifangdong.common.DataCenter;
import com.cyvivex.yifangdong.common.EndlessScrollListener;
import com.cyvivex.yifangdong.common.view.HouseListAdapter;
import com.cyvivex.yifangdong.event.CitySelectedEvent;
import com.cyvivex.yifangdong.event.CourtSearchEvent;
import com.cyvivex.yifangdong.network.HttpClient;
import com.cyvivex.yifangdong.ui.auth.LoginActivity;
import com.cyvivex.yifangdong.ui.common.SelectCityActivity;
import com.cyvivex.yifangdong.ui.customview.ChoosePopupWindow;
import com.cyvivex.yifangdong.util.PreferenceUtil;
import com.cyvivex.yifangdong.util.Trace;
import com.cyvivex.yifangdong.util.Util;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own click listener, the geocoder's result listener and the detail popup's
 * callback, so these callbacks share the activity's fields directly.
 */
public class BuyHouseActivity extends Activity implements
        OnGetGeoCoderResultListener, OnClickListener,
        MapHouseDetailPopupWindow.MapHouseDetailCallback {

    /**
     * MAP_MODE and LIST_MODE are the two values that currentMode toggles between in changeMode.
     */
    public static final int MAP_MODE = 1;
    public static final int LIST_MODE = 2;
    /**
     * PRICE_RANK and HOUSE_STYLE serve as keys of reqMap, which reqPage reads.
     */
    public static final int PRICE_RANK = 3;
    public static final int HOUSE_STYLE = 4;
    public static final int CHOOSE_STYLE = 5;

    /**
     * *******************
     * Head *******************
     */

    private ImageView chat_btn;
    private LinearLayout city_line;
    private TextView city;
    private EditText search_edit;
    private ImageView modeSwitch;

    /**
     * *******************
     * Tail *******************
     */
    private LinearLayout headline;
    private LinearLayout price_rank_line;
    private LinearLayout house_style_line;
    private ImageButton map_nav_ibtn;

    /**
     * *******************
     * Body *******************
     */
    private FrameLayout body_layout;
    /**
     * Both sub views are inflated and stacked in body_layout, and changeMode makes one VISIBLE and
     * the other INVISIBLE.
     */
    private View sub_list_view;
    private View sub_map_view;

    private Activity context = this;

    /**
     * Starts at MAP_MODE, but onCreate calls changeMode once, so the screen first opens in list
     * mode.
     */
    public int currentMode = MAP_MODE;

    /** 百度地图核心类 */
    private MapView mMapView;
    /** 百度地图控制器 */
    private BaiduMap mBaiduMap;

    /**
     * Backing list handed to every HouseListAdapter; the HouseSearchResponse subscriber clears it
     * for page 1 and appends for later pages.
     */
    private List<HouseInfo> results = new ArrayList<HouseInfo>();
    private HouseListAdapter listAdapter;
    private ListView listView;

    /**
     * A single request object that filters, paging and the filter screen's event all change in
     * place; reqPage sends it as it stands.
     */
    private SearchHouseRequest searchHouseRequest = new SearchHouseRequest();
    /**
     * Set only by the first location fix; until then the navigation button restarts location
     * instead of recentering.
     */
    private MapStatusUpdate userLocData;

    private ArrayList<String> priceRankDatas, houseStyleDatas;

    // 定位相关
    LocationClient mLocClient;
    public MyLocationListenner myListener = new MyLocationListenner();
    boolean isFirstLoc = true;// 是否首次定位
	GeoCoder mSearch = null;
	private MyRefreshLayout pullToRefreshListView;

	/**
	 * Center sent by requestMarker as lat/lnt, which reads it directly, so it must be set first;
	 * city selection, marker taps, touch release, map taps and the first fix each update it.
	 */
	private LatLng currentPt;

	/**
	 * Set by updateCity and cleared at the end of every changeMode, so a city picked while the
	 * list is shown is replayed when the map is shown again.
	 */
	private boolean isCityChanged;

	/** region (int) 用于标识国家，省份，城市，区域的int */
	private int region = 402;
	/**
	 * Last chosen positions, passed to each ChoosePopupWindow together with choose_positon.
	 */
	private int priceRankIndex = 0;
	private int houseStyleIndex = 0;
	/** 当前弹出的筛选窗口：1价格排序 2户型 */
	public int choose_positon = -1;
	private MapHouseDetailPopupWindow mapHouseDetailPopupWindow;
	/**
	 * Holds the latest choice per filter; while empty, reqPage leaves the sort and bedroom fields
	 * of the request as they were.
	 */
	public Map<Integer, Integer> reqMap = new HashMap<Integer, Integer>();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: init creates mBaiduMap, which bindListener needs, and changeMode then
		// switches to list mode, whose setup loads the first page.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buy_house);
		
		// 注册订阅者，注意不要注册两次，以防接收两次。
		EventBus.getDefault().register(this);
		
		init();
		bindListener();
		changeMode();
	}

	@SuppressLint("InflateParams")
	private void init() {

		// Label positions must match the cases 0 to 3 in reqPage, which turn a position into sort
		// fields.
		priceRankDatas = new ArrayList<String>();
		priceRankDatas.add("默认排序");
		priceRankDatas.add("总价从低到高");
		priceRankDatas.add("单价(㎡)从低到高");
		priceRankDatas.add("按发布时间排序");

		// Positions 0 to 5 become bedroomnum -1, 1, 2, 3, 4 and 5 in reqPage.
		houseStyleDatas = new ArrayList<String>();
		houseStyleDatas.add("不限");
		houseStyleDatas.add("1室");
		houseStyleDatas.add("2室");
		houseStyleDatas.add("3室");
		houseStyleDatas.add("4室");
		houseStyleDatas.add("4室以上");

		// head
		chat_btn = (ImageView) findViewById(R.id.chat_btn);
		city = (TextView) findViewById(R.id.city);
		city_line = (LinearLayout) findViewById(R.id.city_line);
		search_edit = (EditText) findViewById(R.id.search_edit);
		modeSwitch = (ImageView) findViewById(R.id.modeswitch);

		// tail
		headline = (LinearLayout) findViewById(R.id.headline);
		
		// body
		body_layout = (FrameLayout) findViewById(R.id.body_layout);
		price_rank_line = (LinearLayout) findViewById(R.id.price_rank_line);
		house_style_line = (LinearLayout) findViewById(R.id.house_style_line);
		// Inflated with no parent and attached to body_layout below; the list goes in first, so
		// the map sits above it in the FrameLayout.
		sub_list_view = this.getLayoutInflater().inflate(
				R.layout.include_sub_listview, null);
		sub_map_view = this.getLayoutInflater().inflate(
				R.layout.include_sub_mapview, null);
		map_nav_ibtn = (ImageButton) sub_map_view
				.findViewById(R.id.map_nav_ibtn);

		body_layout.addView(sub_list_view);
		body_layout.addView(sub_map_view);

		// Must run before the city block below, which animates mBaiduMap and calls requestMarker.
		initMapView(sub_map_view);

		// 定位初始化
		if (isFirstLoc) {
			initLocService();
		}

		// 设置城市与中心点
		String selected_city = PreferenceUtil.getString(
				"selected_city", "");
		if (selected_city.length() > 0) {
			city.setText(selected_city);
			List<Addr> citycenters = DataCenter.getInstance().citycenters;
			for (Addr item : citycenters) {
				if (selected_city.contains(item.name)) {
					currentPt = new LatLng(item.lat, item.lnt);
					MapStatusUpdate u = MapStatusUpdateFactory
							.newLatLng(currentPt);
					mBaiduMap.animateMapStatus(u);
					region = Util.getCityRegion(item.name);
					requestMarker();
					break;
				}
			}
		} else {
		    initLocService();
		}
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the id of the clicked view; bindListener registers only the four head
		// views here.
		switch (v.getId()) {
		case R.id.city_line:
			Intent intent = new Intent(context, SelectCityActivity.class);
			startActivity(intent);
			break;

		case R.id.search_edit:
			search();
			break;
		case R.id.modeswitch:
			changeMode();
			break;
		case R.id.chat_btn:
			// Unauthenticated users are sent to login; authenticated users only get a toast.
			if (DataCenter.getInstance().isAuth()) {
				Util.showToast("开发中");
			} else {
				startActivity(new Intent(context, LoginActivity.class));
			}
			break;
		default:
			break;
		}
	}

	private void bindListener() {
		chat_btn.setOnClickListener(this);
		city_line.setOnClickListener(this);
		search_edit.setOnClickListener(this);
		modeSwitch.setOnClickListener(this);

		// marker点击
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				Bundle extraInfo = marker.getExtraInfo();
				String uid = extraInfo.getString("uid");
				int nextlevel = extraInfo.getInt("nextlevel");

				Trace.e("uid:" + uid + "下一级是" + nextlevel);

				// A nonzero nextlevel is a drill-down: with nextlevel 14, the map centers on the
				// marker at zoom 14, and requestMarker then sends level 14 for that point. A zero
				// nextlevel opens the detail popup instead.
				if (nextlevel != 0) {
					MapStatus.Builder nextStatus = new MapStatus.Builder();
					nextStatus.target(marker.getPosition());
					nextStatus.zoom(nextlevel);
					MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory
							.newMapStatus(nextStatus.build());
					mBaiduMap.setMapStatus(mMapStatusUpdate);
					currentPt = marker.getPosition();

					requestMarker();

				} else {
					showMapItemDetail(uid);
				}

				// Returning true consumes the tap, so the map does not handle the marker further.
				return true;
			}
		});

		mBaiduMap.setOnMapTouchListener(new BaiduMap.OnMapTouchListener() {

			@Override
			public void onTouch(MotionEvent event) {
				// Only on finger release, after a pan, does the center of the visible bounds
				// become currentPt; the reverse geocode result then updates region and requests
				// markers.
				if (event.getAction() == MotionEvent.ACTION_UP) {

					currentPt = mBaiduMap.getMapStatus().bound.getCenter();
					Trace.e("currentPt:%s",
							currentPt.latitude + "/" + currentPt.longitude);

					// 反Geo搜索
					mSearch.reverseGeoCode(new ReverseGeoCodeOption()
							.location(currentPt));
				}
			}
		});

		mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng point) {
				// A tap takes the same reverse geocode path as a pan, using the tapped point as
				// the center.
				currentPt = point;
				// 反Geo搜索
				mSearch.reverseGeoCode(new ReverseGeoCodeOption()
						.location(currentPt));
			}

			@Override
			public boolean onMapPoiClick(MapPoi poi) {
				// Returning false leaves POI taps unhandled here.
				return false;
			}
		});

		price_rank_line.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// choose_positon 1 marks the price popup; the choice is stored both as an index
				// and as the reqMap entry before page 1 is reloaded.
				choose_positon = 1;
				ChoosePopupWindow popupWindow = new ChoosePopupWindow(
						context, priceRankDatas, choose_positon,
						priceRankIndex, houseStyleIndex,
						new ChoosePopupWindow.OnChooseListener() {
							@Override
							public void onChoose(int position) {
								priceRankIndex = position;
								reqMap.put(BuyHouseActivity.PRICE_RANK,
										position);
								showLoading();
								reloadData();
							}
						});
				popupWindow.showAsDropDown(v);
			}
		});

		house_style_line.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same flow as the price popup, with choose_positon 2 and the HOUSE_STYLE key.
				choose_positon = 2;
				ChoosePopupWindow popupWindow = new ChoosePopupWindow(
						context, houseStyleDatas, choose_positon,
						priceRankIndex, houseStyleIndex,
						new ChoosePopupWindow.OnChooseListener() {
							@Override
							public void onChoose(int position) {
								houseStyleIndex = position;
								reqMap.put(BuyHouseActivity.HOUSE_STYLE,
										position);
								showLoading();
								reloadData();
							}
						});
				popupWindow.showAsDropDown(v);
			}
		});

		findViewById(R.id.choose_line).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context,
								HouseFilterActivity.class);
						// Page is reset to 1 on the shared request before it goes into the intent;
						// the filter screen's result arrives as a SearchHouseRequest event.
						if (searchHouseRequest != null) {
							searchHouseRequest.houseCondition.pagenum = 1;
							intent.putExtra("searchHouseRequest",
									searchHouseRequest);
						}
						startActivity(intent);
					}
				});

		map_nav_ibtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Before the first fix there is nothing to recenter on, so location is started
				// again instead.
				if (userLocData == null) {
					initLocService();
				} else {
					mBaiduMap.animateMapStatus(userLocData);
				}
			}
		});

	}
	
	@Subscribe
	public void onEventMainThread(CitySelectedEvent event) {

		// In list mode updateCity reloads the list itself; only map mode also needs markers for
		// the new center.
		updateCity(event);

		if (currentMode == BuyHouseActivity.MAP_MODE) {
			requestMarker();

		}
	}
	
	
	/**
	 * 订阅小区搜索事件
	 * @param event
	 */
	@Subscribe
	public void onEventMainThread(CourtSearchEvent event) {
		// Opens the detail popup for the searched court's uid, whichever mode is showing.
		CourtInfo info = event.info;
		showMapItemDetail(info.uid);
	}
	
	/**
	 * 订阅房源搜索的网络请求响应结果
	 * @param response
	 */
	@Subscribe
	public void onEventMainThread(HouseSearchResponse response) {

		// Page 1 replaces the list and later pages append: with 15 rows shown, a page 2 of 15
		// houses brings results to 30.
		if (searchHouseRequest.houseCondition.pagenum == 1) { // 按条件获取房源
			results.clear();
		}
		
		if (response != null && response.houseMap != null
				&& response.houseMap.houses != null) {
			List<HouseInfo> list = response.houseMap.houses;

			for (HouseInfo info : list) {
				results.add(info);
			}
		}
		// Runs even for an empty or null response, so both spinners always stop; a failed page 1
		// leaves an empty list.
		listAdapter.refreshData(results);
		
		pullToRefreshListView.setRefreshing(false);
		pullToRefreshListView.setLoading(false);
	}
	
	@Subscribe
	public void onEventMainThread(SearchHouseRequest request) {
		/** 给搜索报文赋值 */
		searchHouseRequest.houseCondition.pagenum = 1;
		searchHouseRequest.houseCondition.minhousesize = request.houseCondition.minhousesize;
		searchHouseRequest.houseCondition.maxhousesize = request.houseCondition.maxhousesize;
		searchHouseRequest.houseCondition.minPrice = request.houseCondition.minPrice;
		searchHouseRequest.houseCondition.maxPrice = request.houseCondition.maxPrice;
		searchHouseRequest.houseCondition.options = request.houseCondition.options;
		searchHouseRequest.otherFlag = request.otherFlag;
		
		/** 发送请求 */
		reqPage(reqMap);
	}

	private void search() {
		// In map mode the search field opens court selection for the shown city.
		if (currentMode == BuyHouseActivity.MAP_MODE) {
			Intent intent = new Intent(context, SelectCourtActivity.class);
			intent.putExtra("city", city.getText());
			startActivity(intent);
		} else {
			// In list mode a click only installs this listener; the search itself runs when the
			// keyboard's action key fires, which hides the keyboard and requests page 1.
			search_edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					InputMethodManager imm = (InputMethodManager) BuyHouseActivity.this
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(search_edit.getWindowToken(), 0);

					// Posted to the view's queue instead of being set directly, so the spinner is
					// switched on after pending layout work.
					pullToRefreshListView.post(new Runnable() {

						@Override
						public void run() {
							pullToRefreshListView.setRefreshing(true);
						}
					});

					searchHouseRequest.houseCondition.pagenum = 1;
					reqPage(reqMap);
					
					return true;
				}
			});
		}
	}

	private void updateCity(CitySelectedEvent event) {
		// Also marks the change for changeMode, which replays it when switching back to the map.
		isCityChanged = true;
		
		city.setText(event.city);

		if (currentMode == LIST_MODE) {
			showLoading();
			reloadData();
		}

		if (currentMode == MAP_MODE) {
			// Returns at the first city center whose name the event city contains; with no match,
			// the map, currentPt and region stay as they were.
			for (int i = 0; i < DataCenter.getInstance().citycenters.size(); i++) {
				Addr addr = DataCenter.getInstance().citycenters.get(i);
				if (event.city.contains(addr.name)) {
					LatLng ll = new LatLng(addr.lat, addr.lnt);
					MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
					mBaiduMap.animateMapStatus(u);
					currentPt = ll;

					// The region for list searches is read from preferences in reqPage, not from
					// this field.
					region = Util.getCityRegion(event.city);

					return;
				}
			}
		}
	}

	/**
	 * 显示楼盘详情
	 * 
	 * @param uid
	 */
	private void showMapItemDetail(String uid) {

		// A new popup is made on each call; the field keeps the latest one so onDestroy can
		// dismiss it and the house style popup can filter it.
		mapHouseDetailPopupWindow = new MapHouseDetailPopupWindow(this, uid);
		mapHouseDetailPopupWindow.showAtLocation(headline, Gravity.BOTTOM, 0,0);

	}

	/**
	 * Posts {"mapSearch": {level, region, lat, lnt}} and, on success, redraws all markers from the
	 * reply.
	 */
	private void requestMarker() {
		JSONObject requestJson = new JSONObject();
		JSONObject mapSearch = new JSONObject();

		try {
			// The float zoom is cut to an int: 15.7 becomes level 15.
			int level = (int) mBaiduMap.getMapStatus().zoom;
			mapSearch.put("level", level);
			mapSearch.put("region", region);
			mapSearch.put("lat", currentPt.latitude);
			mapSearch.put("lnt", currentPt.longitude);

			requestJson.put("mapSearch", mapSearch);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		StringEntity entity = null;

		try {
			entity = new StringEntity(requestJson.toString(), "utf-8");
			System.out.println("请求城市信息" + entity.toString());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		HttpClient.getInstance().post("services/util/utilsvr/getbycity",
				entity, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String result = new String(responseBody);

						if (!TextUtils.isEmpty(result)) {

							ObjectMapper mapper = new ObjectMapper();
							// Unknown fields are ignored, unquoted field names are accepted, and a
							// single object is read as a one-element list, so houseMap can still
							// be iterated.
							mapper.configure(
									DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
									false);
							mapper.configure(
									JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES,
									true);
							mapper.configure(
									DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY,
									true);

							try {
								MapHouseResponse response = mapper.readValue(
										result, MapHouseResponse.class);

								runOnUiThread(new Runnable() {
									@Override
									public void run() {

									}
								});

								if (response != null
										&& response.houseMap != null) {
									Trace.e("houseMap:"
											+ response.houseMap.size());

									// Clears every overlay, earlier markers included, before
									// redrawing.
									mBaiduMap.clear();

									for (MapHouseInfo info : response.houseMap) {
										LatLng llA = new LatLng(info.lat,
												info.lnt);

										// Only points inside the visible bounds get a marker;
										// others in the reply are dropped.
										if (mBaiduMap.getMapStatus().bound
												.contains(llA)) {
											// This bundle is what the marker click listener reads
											// back as uid and nextlevel.
											Bundle b = new Bundle();
											b.putString("uid", info.uid);
											b.putInt("nextlevel",
													info.nextlevel);

											BitmapDescriptor bdB = BitmapDescriptorFactory.fromBitmap(Util.getBitmapByInfo(getApplicationContext(), info));
											OverlayOptions ooB = new MarkerOptions()
													.position(llA).icon(bdB)
													.zIndex(9).draggable(false)
													.extraInfo(b);
											mBaiduMap.addOverlay(ooB);

										}

									}
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						if (responseBody != null) {
							String result = new String(responseBody);
						}
						// Any failure shows the HTTP status code in a toast; the map keeps its
						// current markers.
						Util.showToast("服务器错误" + statusCode);
					}
				});
	}

	private void changeMode() {
		switch (currentMode) {
		case MAP_MODE:

			// Going to the list rebuilds its adapter and listeners and reloads page 1 through
			// initListView.
			currentMode = LIST_MODE;
			modeSwitch.setImageResource(R.drawable.icon_map);
			headline.setVisibility(View.VISIBLE);

			sub_list_view.setVisibility(View.VISIBLE);
			sub_map_view.setVisibility(View.INVISIBLE);

			initListView(sub_list_view);

			break;
		case LIST_MODE:

			// Going to the map sets up the map view and geocoder again, replays a pending city
			// change, then fetches markers.
			currentMode = MAP_MODE;
			modeSwitch.setImageResource(R.drawable.list);
			headline.setVisibility(View.GONE);

			sub_list_view.setVisibility(View.INVISIBLE);
			sub_map_view.setVisibility(View.VISIBLE);

			initMapView(sub_map_view);
			
			if (isCityChanged) {
				// currentMode is already MAP_MODE at this point, so updateCity takes its map
				// branch and moves the center before requestMarker runs.
				updateCity(new CitySelectedEvent(city.getText().toString()));
			}
			
			requestMarker();

			break;

		default:
			break;

		}
		isCityChanged = false;

	}

	/**
	 * 地图模式
	 * 
	 * @param includeView
	 */
	private void initMapView(View includeView) {
		// Runs from init and on each switch to map mode, fetching mBaiduMap from the same MapView
		// every time.
		mMapView = (MapView) includeView.findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();

		// 开启定位图层
		mBaiduMap.setMyLocationEnabled(true);

		// The first ZoomControls child of the map view is hidden.
		View zoom = null;
		for (int i = 0, zoomcount = mMapView.getChildCount(); i < zoomcount; i++) {
			View child = mMapView.getChildAt(i);
			if (child instanceof ZoomControls) {
				zoom = child;
				break;
			}
		}
		zoom.setVisibility(View.GONE);

		View scale = null;
		for (int i = 0, scalebarcount = mMapView.getChildCount(); i < scalebarcount; i++) {
			View child = mMapView.getChildAt(i);
			if (child instanceof ZoomControls) {
				scale = child;
				break;
			}
		}
		scale.setVisibility(View.GONE);
		// The loop above finds the zoom controls again: the scale bar is not told apart by its
		// type, so the map view hides it itself.
		mMapView.showScaleControl(false);

		// 初始化地图定位以及信息
		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(this);
	}

	private void initListView(View includeView) {
		listView = ((ListView) includeView.findViewById(R.id.listview));

		// The adapter wraps the shared results list, so the HouseSearchResponse subscriber's
		// changes show after refreshData.
		listAdapter = new HouseListAdapter(this, results);
		listView.setAdapter(listAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(context, HouseDetailActivity1.class);
				intent.putExtra("houseinfo",
						(HouseInfo) listAdapter.getItem(position));
				context.startActivity(intent);
			}
		});

		pullToRefreshListView = (MyRefreshLayout) includeView
				.findViewById(R.id.pull_refresh_listview);

		pullToRefreshListView.setColorScheme(android.R.color.holo_orange_light,
				android.R.color.holo_green_light,
				android.R.color.holo_purple,
				android.R.color.holo_red_light);

		// 刷新
		pullToRefreshListView
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// Pull-to-refresh always restarts from page 1 with the current filters.
						searchHouseRequest.houseCondition.pagenum = 1;
						reqPage(reqMap);
					}
				});
		// 加载更多
		pullToRefreshListView.SetOnLoadListener(new OnLoadListener() {

			@Override
			public void onLoad() {
				// The load listener and the scroll listener below both advance the shared pagenum
				// before requesting.
				searchHouseRequest.houseCondition.pagenum += 1;
				reqPage(reqMap);
			}
		});

		listView.setOnScrollListener(new EndlessScrollListener() {
			
			@Override
			public void onLoadMore(int page, int totalItemsCount) {
				searchHouseRequest.houseCondition.pagenum += 1;
				reqPage(reqMap);
			}
		});

		
		// Shows the spinner and loads page 1 each time list mode is entered.
		showLoading();
		
		reloadData();

	}

	private void showLoading() {
		if (currentMode == MAP_MODE) {
			
		} else {
			pullToRefreshListView.post(new Runnable() {
				@Override
				public void run() {
					pullToRefreshListView.setRefreshing(true);
				}
			});
		}
	}


	private void reloadData() {
		// Resets paging so the HouseSearchResponse subscriber replaces rather than appends.
		searchHouseRequest.houseCondition.pagenum = 1;
		reqPage(reqMap);
	}

	/**
	 * 请求房源列表
	 * 
	 * @param reqMap
	 */
	private void reqPage(Map<Integer, Integer> reqMap) {

		// Each key is applied on its own; a position outside its switch leaves the related fields
		// unchanged.
		if (!reqMap.isEmpty()) {
			for (int key : reqMap.keySet()) {
				if (key == BuyHouseActivity.PRICE_RANK) {
					// 进行排序筛选
					switch (reqMap.get(BuyHouseActivity.PRICE_RANK)) {
					// Every sort field that is not the chosen one is written as -1; position 2,
					// for example, gives priceCond -1, onepriceCond 0, isdesc -1.
					case 0:// 默认排序
						searchHouseRequest.houseCondition.priceCond = -1;
						searchHouseRequest.houseCondition.onepriceCond = -1;
						searchHouseRequest.houseCondition.isdesc = -1;
						break;
					case 1:// 按总价从低到高
						searchHouseRequest.houseCondition.priceCond = 0;
						searchHouseRequest.houseCondition.onepriceCond = -1;
						searchHouseRequest.houseCondition.isdesc = -1;
						break;
					case 2:// 按单价从低到高
						searchHouseRequest.houseCondition.priceCond = -1;
						searchHouseRequest.houseCondition.onepriceCond = 0;
						searchHouseRequest.houseCondition.isdesc = -1;
						break;
					case 3:// 按发布时间排序
						searchHouseRequest.houseCondition.priceCond = -1;
						searchHouseRequest.houseCondition.onepriceCond = -1;
						searchHouseRequest.houseCondition.isdesc = 0;
						break;

					default:
						break;
					}
				} else if (key == BuyHouseActivity.HOUSE_STYLE) {
					// 户型筛选
					switch (reqMap.get(BuyHouseActivity.HOUSE_STYLE)) {
					// Position 0 writes bedroomnum -1, and positions 1 to 5 write the same number.
					case 0:// 户型不限
						searchHouseRequest.houseCondition.bedroomnum = -1;
						break;
					case 1:// 1室
						searchHouseRequest.houseCondition.bedroomnum = 1;
						break;
					case 2:// 2室
						searchHouseRequest.houseCondition.bedroomnum = 2;
						break;
					case 3:// 3室
						searchHouseRequest.houseCondition.bedroomnum = 3;
						break;
					case 4:// 4室
						searchHouseRequest.houseCondition.bedroomnum = 4;
						break;
					case 5:// 4室以上
						searchHouseRequest.houseCondition.bedroomnum = 5;
						break;

					default:
						break;
					}
				}

			}
		}

		// Keyword comes from the search field each time, so typed text applies to paging and
		// filtering too.
		searchHouseRequest.houseCondition.keyword = search_edit.getText()
				.toString();
		// Region comes from the stored preference with 0 as default, not from the map's region
		// field.
		searchHouseRequest.houseCondition.region = PreferenceUtil.getInt(
				"selected_city_region", 0);
		searchHouseRequest.houseCondition.pagesize = 15;
		searchHouseRequest.houseCondition.status = 5;

		String url = "services/util/utilsvr/getHousesByCond";

		HouseSearchUtrl.search(searchHouseRequest, url);
	}

	/**
	 * Builds a GPS-enabled client returning bd09ll coordinates at the given scan span, with all
	 * fixes going to myListener.
	 */
	private void initLocService() {
		// A client started before is stopped first, so only the newest one delivers fixes and
		// onDestroy stops it.
		if (mLocClient != null) {
			mLocClient.stop();
		}
		// 定位初始化
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setScanSpan(50000);
		mLocClient.setLocOption(option);
		mLocClient.start();
	}

	// 定位SDK监听函数
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// map view 销毁后不在处理新接收的位置
			if (location == null || mMapView == null)
				return;
			String city = location.getCity();// 城市信息
			Trace.e("city:" + city);
			
			// Every fix updates the my-location layer; only the first one moves the map and
			// requests markers.
			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(location.getRadius())
					.direction(100).latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();
			mBaiduMap.setMyLocationData(locData);
			if (isFirstLoc) {
				isFirstLoc = false;
				LatLng ll = new LatLng(location.getLatitude(),
						location.getLongitude());
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
				mBaiduMap.animateMapStatus(u);
				
				currentPt = ll;
				userLocData = u;
				
				 // requestMarker runs before the zoom-16 status below, so its level is the zoom
				 // from before that change.
				 requestMarker();
				 
				 mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().zoom(16).build()));

			}
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
		// Forward geocoding is not requested here; a failed result is only logged.
		if (result == null
				|| result.error != SearchResult.ERRORNO.NO_ERROR) {
			Trace.e("onGetGeoCodeResult:抱歉，未能找到结果");
		}
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		if (result != null
				&& result.error == SearchResult.ERRORNO.NO_ERROR) {
			// The city name becomes a region through Util, then markers are requested for
			// currentPt; on failure, region and markers stay unchanged.
			String city = result.getAddressDetail().city;
			Trace.e("onGetReverseGeoCodeResult" + city);

			region = Util.getCityRegion(city);

			Trace.e("region:%d", String.valueOf(region));

			requestMarker();
		} else {
			Trace.e("onGetReverseGeoCodeResult:抱歉，未能找到结果");
		}
	}

	@Override
	protected void onPause() {
		// Forwards lifecycle to the MapView, as the map SDK expects.
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// The popup is dismissed and location stopped before the map view is destroyed; nulling
		// mMapView makes later fixes return early.
		if (mapHouseDetailPopupWindow != null) {
			mapHouseDetailPopupWindow.dismiss();
			mapHouseDetailPopupWindow = null;
		}
			
		if (mLocClient != null) {
			mLocClient.stop();
		}
		// 关闭定位图层
		mBaiduMap.setMyLocationEnabled(false);
		mMapView.onDestroy();
		mMapView = null;

		// 注销
		EventBus.getDefault().unregister(this);
		
		super.onDestroy();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean b = false;
		// On a press outside a focused EditText the keyboard is hidden, then the event is
		// dispatched as usual.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isShouldHideInput(v, ev)) {

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
			b = super.dispatchTouchEvent(ev);
		} else {
			// Other actions go to the window first and fall back to onTouchEvent if it does not
			// consume them.
			b = getWindow().superDispatchTouchEvent(ev) ? true : onTouchEvent(ev);
		}

		return b;
	}

	public boolean isShouldHideInput(View v, MotionEvent event) {// 触点在当前输入框之外时收起键盘
		// Compares touch coordinates with the view's rectangle in window coordinates, with edges
		// counting as outside. For a field at left 20, top 100 sized 300x40, a touch at (50,120)
		// keeps the keyboard and one at (50,200) hides it.
		if (v != null && (v instanceof EditText)) {
			int[] leftTop = { 0, 0 };
			v.getLocationInWindow(leftTop);
			int left = leftTop[0], top = leftTop[1], bottom = top + v.getHeight(), right = left + v.getWidth();
			if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom) {

				return false;
			} else {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 楼盘详情弹出窗口中户型条件点击按钮事件
	 * @param v
	 */
	private void showHouseStylePopwindow(View v) {
		// The choice is forwarded to the open detail popup; reqMap and houseStyleIndex are left as
		// they are.
		choose_positon = 2;
		ChoosePopupWindow popupWindow = new ChoosePopupWindow(
				context, houseStyleDatas, choose_positon,
				priceRankIndex, houseStyleIndex,
				new ChoosePopupWindow.OnChooseListener() {
					@Override
					public void onChoose(int position) {
						mapHouseDetailPopupWindow.filterDataWithHouseStyle(position);
					}
				});
		popupWindow.showAsDropDown(v);
	}

	@Override
	public void showInnerPopwindow() {
		showHouseStylePopwindow(findViewById(R.id.arch_btn));
	}


}
