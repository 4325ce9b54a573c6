/*
 * Lists the houses that match a single uid in a full-width popup. The constructor inflates the
 * view, wires row clicks to HouseDetailActivity1 and a house-style row to the hosting
 * BuyHouseActivity, and then calls loadData at once. loadData posts the uid to getHousesByUids,
 * and on success it fills both lists from the first houseMap entry and sets the title. Later calls
 * to filterDataWithHouseStyle rebuild results_list_show from results_list_all by room count. The
 * adapter was built on results_list_show, so that list is only ever changed in place and then
 * notifyDataSetChanged is called.
 */
package com.cyvivex.yifangdong.ui.buyhouse;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.cyvivex.yifangdong.R;
import com.cyvivex.yifangdong.bean.MapHouseDetailResponse;
import com.cyvivex.yifangdong.bean.data.HouseExtra;
import com.cyvivex.yifangdong.bean.data.HouseInfo;
import com.cyvivex.yifangdong.common.view.HouseListAdapter;
import com.cyvivex.yifangdong.network.HttpClient;
import com.cyvivex.yifangdong.util.Trace;
import com.cyvivex.yifangdong.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class MapHouseDetailPopupWindow extends PopupWindow {

	private View rootView;
	private TextView titleview;
	private ListView listView;// 列表
	private HouseListAdapter listAdapter;
	/**
	 * Holds every house that was fetched and is never filtered, so each filter can start again
	 * from the full set.
	 */
	private List<HouseInfo> results_list_all = new ArrayList<HouseInfo>();
	private List<HouseInfo> results_list_show = new ArrayList<HouseInfo>();// 展示的房源列表

	public String uid;

	public interface MapHouseDetailCallback {
		void showInnerPopwindow();
	}

	private LinearLayout ll_house_style;

	public MapHouseDetailPopupWindow(final BuyHouseActivity context, String uid) {
		// Must be set before loadData runs at the end of the constructor, because the request body
		// embeds it.
		this.uid = uid;
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background drawable has to be set for the outside-touchable setting below to dismiss
		// the popup when the user taps outside it.
		setBackgroundDrawable(new ColorDrawable());
		setOutsideTouchable(true);
		setAnimationStyle(R.style.timepopwindow_anim_style);

		rootView = LayoutInflater.from(context).inflate(
				R.layout.pw_maphouse_detail, null);
		titleview = (TextView) rootView.findViewById(R.id.title_view);
		listView = (ListView) rootView.findViewById(R.id.listview);
		ll_house_style = (LinearLayout) rootView
				.findViewById(R.id.ll_house_style);

		ll_house_style.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The house-style row does nothing inside the popup itself; it hands off to the
				// hosting activity.
				context.showInnerPopwindow();
			}
		});

		// 设置PopupWindow的View
		this.setContentView(rootView);

		listAdapter = new HouseListAdapter(context, results_list_show);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent intent = new Intent(context, HouseDetailActivity1.class);
				// The clicked position is resolved through the adapter, so it refers to the
				// filtered list on screen and not to results_list_all.
				intent.putExtra("houseinfo",
						(HouseInfo) listAdapter.getItem(arg2));
				context.startActivity(intent);

			}
		});

		// The request goes out as soon as the popup is built; the list stays empty until the async
		// callback fills it.
		loadData();

	}

	public void setTitleview(String t) {
		titleview.setText(t);
	}

	private void loadData() {
		JSONObject houseCondition = new JSONObject();
		JSONObject requestJson = new JSONObject();
		StringEntity entity = null;
		try {

			JSONArray jsonArray = new JSONArray();
			// The body carries a one-element array; for a uid of "abc" it becomes
			// {"houseCondition":{"uids":["abc"]}}.
			jsonArray.put(0, uid);
			houseCondition.putOpt("uids", jsonArray);
			requestJson.put("houseCondition", houseCondition);
			entity = new StringEntity(requestJson.toString(), "utf-8");

		} catch (Exception e) {
			e.printStackTrace();
		}

		System.out.println("\ngetHousesByUids-request:" + requestJson.toString());
		HttpClient.getInstance().post("services/util/utilsvr/getHousesByUids",
				entity, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// The bytes are decoded with the platform default charset.
						String result = new String(responseBody, 0,
								responseBody.length);

						System.out.println("\ngetHousesByUids-response:"
								+ result);

						if (!TextUtils.isEmpty(result)) {
							// The mapper is lenient: a single object is accepted where a list is
							// expected, unknown fields are ignored and unquoted field names are
							// allowed.
							ObjectMapper mapper = new ObjectMapper();
							mapper.configure(
									DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY,
									true);
							mapper.configure(
									DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
									false);
							mapper.configure(
									SerializationFeature.FAIL_ON_EMPTY_BEANS,
									false);
							mapper.configure(
									JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES,
									true);

							try {
								MapHouseDetailResponse response = mapper
										.readValue(result,
												MapHouseDetailResponse.class);
								// Only the first houseMap entry is used, and only if it has at
								// least one house; any other shape leaves the list and title
								// unchanged with no message.
								if (response != null && response.houseMap != null &&  response.houseMap.size() > 0
										&& response.houseMap.get(0).houses != null && response.houseMap.get(0).houses.size() > 0) {
									Trace.e("houseMap:"+response.houseMap.get(0).houses.size());
									List<HouseInfo> list = response.houseMap
											.get(0).houses;
									HouseInfo info = list.get(0);

									// The title joins the first house's viliagename with the
									// count, so three houses give the village name followed by
									// "，共3套".
									String str = info.viliagename + "，共"
											+ list.size() + "套";

									setTitleview(str);

									// Both lists are appended to, not replaced; loadData runs once
									// per popup from the constructor, so nothing is added twice.
									results_list_all.addAll(list);

									results_list_show.addAll(list);
									listAdapter.notifyDataSetChanged();

								}
							} catch (IOException e) {
								// A parse failure is logged and shown as a server-error toast, and
								// the list stays empty.
								Trace.e("errorY" + e);
								Util.showToast("服务器错误");
							}

						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						if (responseBody != null) {
							String result = new String(responseBody);
							Trace.e(result);
						}
						// The toast includes the HTTP status code, which is 0 when no response
						// arrived.
						Util.showToast("服务器错误" + statusCode);
					}
				});

	}

	// 数据的筛选过滤
	public void filterDataWithHouseStyle(int houseStyle) {

		// Zero or negative shows everything, 1 to 4 select that exact room count, and any larger
		// value becomes filterLocal(5), meaning more than four rooms; for example 7 gives
		// filterLocal(5).
		if (houseStyle <= 0) {
			results_list_show.clear();
			results_list_show.addAll(results_list_all);
			listAdapter.notifyDataSetChanged();
		} else if (houseStyle == 1) {
			// 1室
			// 筛选本地数据
			filterLocal(1);
		} else if (houseStyle == 2) {
			// 2室
			// 筛选本地数据
			filterLocal(2);
		} else if (houseStyle == 3) {
			// 3室
			// 筛选本地数据
			filterLocal(3);
		} else if (houseStyle == 4) {
			// 4室
			// 筛选本地数据
			filterLocal(4);
		} else {
			// 4室以上
			filterLocal(5);
		}
	}

	/**
	 * Clears the shown list and re-adds each house whose HouseExtra room value fits; with rooms 2,
	 * 5 and 2 and a style of 2, two houses remain, while a style of 5 keeps only the one with 5
	 * rooms.
	 */
	private void filterLocal(int houseStyle) {
		if (results_list_all != null) {
			results_list_show.clear();
			for (int i = 0; i < results_list_all.size(); i++) {
				HouseInfo houseInfo = results_list_all.get(i);
				HouseExtra he = new HouseExtra(houseInfo);
				if (houseStyle <= 4) {
					if (he.room == houseStyle) {
						results_list_show.add(houseInfo);
					}
				} else {
					// Style 5 acts as a threshold rather than an exact match, which is why it
					// catches every house with more than four rooms.
					if (he.room > 4) {
						results_list_show.add(houseInfo);
					}
				}
			}
			listAdapter.notifyDataSetChanged();
		}
	}
}
