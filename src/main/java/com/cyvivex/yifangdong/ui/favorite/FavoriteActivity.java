/*
 * Lists the signed-in user's favourite houses. Each onResume rebuilds the list inside body_layout
 * and shows a progress dialog whose onShow starts loadData. loadData posts the user id to the
 * favourites service, parses the reply with Jackson into results and sends a message to the
 * handler. The handler does the follow-up: closing the dialog, showing an empty placeholder,
 * asking the user to log in, opening a house's contact screen or reloading after a favourite is
 * removed. results, listAdapter and pDialog are replaced on every init and shared by these steps.
 */
package com.cyvivex.yifangdong.ui.favorite;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.cyvivex.yifangdong.R;
import com.cyvivex.yifangdong.bean.HouseSearchResponse;
import com.cyvivex.yifangdong.bean.data.HouseInfo;
import com.cyvivex.yifangdong.bean.data.UserInfo;
import com.cyvivex.yifangdong.common.DataCenter;
import com.cyvivex.yifangdong.common.view.FavoriteHouseListAdapter;
import com.cyvivex.yifangdong.network.HttpClient;
import com.cyvivex.yifangdong.ui.base.BaseActivity;
import com.cyvivex.yifangdong.ui.buyhouse.CallLanlordActivity;
import com.cyvivex.yifangdong.util.Trace;
import com.cyvivex.yifangdong.util.Util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 收藏
 *
 */
public class FavoriteActivity extends BaseActivity {

	// 收藏的集合
	private List<HouseInfo> results;
	// 页数
	private int pageNumber;
	// 列表
	private ListView favoritesView;
	// ListView适配器
	private FavoriteHouseListAdapter listAdapter;

	private SweetAlertDialog pDialog;
	
	// 页面显示次数
	int inTimes = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_favorite);
		super.onCreate(savedInstanceState);
		
		UserInfo info = DataCenter.getInstance().getUserInfo();
		// onResume runs init() right after this, and init() clears body_layout, so this
		// placeholder is soon replaced by the list. Only a REQUIRE_DONE with zero results puts the
		// placeholder back.
		if(info == null || info.favorites == null || info.favorites.size() == 0){
			LinearLayout bodyLayout= (LinearLayout) this.findViewById(R.id.body_layout);
			RelativeLayout rLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.favorite_image_view, null);
			bodyLayout.addView(rLayout);
		}
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		// inTimes counts how often the screen has been shown. In loadData it limits the login
		// prompt for a not-logged-in reply to the first showing; later returns just close the
		// dialog.
		inTimes++;
		// Runs on every resume, so the list is rebuilt in place of the old one and reloaded from
		// page 1 each time the screen returns.
		init();
	}

	private void init() {

		pageNumber = 1;
		// A new list is made on every init, and the new adapter is handed this list. loadData
		// later adds to results and calls notifyDataSetChanged, so the rows come from this field.
		results = new ArrayList<HouseInfo>();

		setTitle("我的收藏");
		LinearLayout bodyLayout= (LinearLayout) this.findViewById(R.id.body_layout);
		bodyLayout.removeAllViews();
		View root = getLayoutInflater().inflate(R.layout.include_favorite_listview, null);
		bodyLayout.addView(root);

		favoritesView = (ListView) root.findViewById(R.id.listview);
		listAdapter = new FavoriteHouseListAdapter(handler);
		listAdapter.setActivity(this);
		listAdapter.setResults(results);
		favoritesView.setAdapter(listAdapter);

		pDialog = new SweetAlertDialog(this);
		// The request is sent only once the progress dialog is on screen. Every ending path in
		// loadData, except an empty body, sends the handler a message that closes the dialog.
		Util.showAlertDialog(pDialog, new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				loadData(true);
			}
		});
	}

	/**
	 * 载入数据
	 */
	private void loadData(final boolean clearBefore) {

		// The body is {"houseCondition":{"userid":id}}. With no user, houseCondition is sent
		// empty, and a JSONException leaves whatever was already put.
		JSONObject requestJson = new JSONObject();
		JSONObject houseCondition = new JSONObject();
        
		try {
			UserInfo user = DataCenter.getInstance().getUserInfo();
			if (user != null) {
				houseCondition.put("userid", user.id);
			}
			requestJson.put("houseCondition", houseCondition);
		} catch (JSONException e1) {
		}


		StringEntity se = null;
		try {
			se = new StringEntity(requestJson.toString(), "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		Trace.e("请求列表数据:" + requestJson);

		HttpClient.getInstance().post("services/usr/usersvr/all4favorites", se,new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
				String result = new String(responseBody);
				Trace.e("列表结果数据" + result);
				if (!TextUtils.isEmpty(result)) {
				// 判断用户是否登录
					if (result.contains("NOT_LOGGED_IN_RESTRICTION")) {
						// Only the first showing (inTimes 1) sends the user to the login screen. A
						// later resume that gets the same reply only cancels the progress dialog.
						if (inTimes <= 1) {
							handler.sendEmptyMessage(NOT_LOGIN);
						}else{
							handler.sendEmptyMessage(CANCEL_PROGRESS);
						}
					}else {
						// Only the first occurrence of "house" anywhere in the text is renamed, so
						// that a reply such as {"house":[...]} maps onto HouseMap.houses.
						result = result.replaceFirst("house", "houses");
						ObjectMapper mapper = new ObjectMapper();
						// Unknown fields are ignored, unquoted field names are allowed, and a
						// single house object is accepted as a one-element list.
						mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
						mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
						mapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
	
						try {
							HouseSearchResponse.HouseMap response = mapper.readValue(result, HouseSearchResponse.HouseMap.class);
							if (clearBefore) {
								if (results != null) {
									results.clear();
								}
							}
	
							if (response != null) {
								// If the reply has no houses, addAll throws a
								// NullPointerException; the catch below turns it into
								// CANCEL_PROGRESS.
								results.addAll(response.houses);
								Message msg = new Message();
								msg.what = REQUIRE_DONE;
								handler.sendMessage(msg);
								listAdapter.notifyDataSetChanged();
								Trace.e("您收藏了"+results.size()+"套房子");
							} else {
								Trace.e("收藏为空");
								handler.sendEmptyMessage(CANCEL_PROGRESS);
							}
						} catch (Exception resultEx) {
							// 解析异常
							Trace.e("出错了");
							resultEx.printStackTrace();
							handler.sendEmptyMessage(CANCEL_PROGRESS);
						}
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,byte[] responseBody, Throwable error) {

				// 响应失败
				if (responseBody != null) {
					String result = new String(responseBody);
					Trace.e(result);
				}

				// Any failure closes the dialog and shows the HTTP status code, for example
				// "服务器错误500".
				handler.sendEmptyMessage(CANCEL_PROGRESS);
				Util.showToast("服务器错误" + statusCode);
			}
		});
	}
	
	// 未登录
	public static final int	NOT_LOGIN = 1;

	// 解析完成后执行
	public static final int REQUIRE_DONE = 0;

    // 删除收藏
	public static final int CANCEL_FAVORITE_SUCC = 2;

	// 取消进度
	public static final int CANCEL_PROGRESS=3;
	
	// Handler
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Cases match by value, not by order, so 111 and CANCEL_FAVORITE_SUCC still reach
			// their code even though they come after default.
			switch (msg.what) {
			case REQUIRE_DONE:
				// 显示查询结果
				Trace.e("请求完成");
				pDialog.dismiss();
				listAdapter.notifyDataSetChanged();
				
				// An empty reply replaces the whole list with the same placeholder image that
				// onCreate uses.
				if (results.size() == 0) {
					LinearLayout bodyLayout= (LinearLayout) FavoriteActivity.this.findViewById(R.id.body_layout);
					bodyLayout.removeAllViews();
					RelativeLayout rLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.favorite_image_view, null);
					bodyLayout.addView(rLayout);
				}
				break;
			case NOT_LOGIN:
				Trace.e("您还未登录");
				pDialog.dismiss();
				Util.requistLogin(FavoriteActivity.this);
			// NOT_LOGIN has no break and falls through to here, so after the login request the
			// dialog is also dismissed with animation.
			case CANCEL_PROGRESS:
			default:
				if (pDialog!=null) {
					pDialog.dismissWithAnimation();
				}
				break;
			case 111:
				// The message carries the chosen HouseInfo in obj; it is passed to
				// CallLanlordActivity under the "info" extra.
				HouseInfo houseInfo = (HouseInfo) msg.obj;

				Intent intent = new Intent();
				intent.putExtra("info", houseInfo);
				intent.setClass(FavoriteActivity.this, CallLanlordActivity.class);
				startActivity(intent);
				break;
			case CANCEL_FAVORITE_SUCC:	
					// After a removal the same dialog is shown again, and its onShow reloads the
					// full list with clearBefore true, so removed houses disappear from results.
					Util.showAlertDialog(pDialog, new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface dialog) {
							loadData(true);
						}
					});
				break;
			}
		};
	};

}
