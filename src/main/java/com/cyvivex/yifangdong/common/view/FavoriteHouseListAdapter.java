/*
 * Fills each row of a favorites list with a house's first image, last-update time, size, price and
 * community name, and attaches three click paths to the row. Tapping the row opens
 * HouseDetailActivity1 with the HouseInfo as the "houseinfo" extra. The contact button either
 * looks up the poster and hands the house to the shared Handler as message 111, or hands it over
 * straight away when the current user is not authenticated. The cancel button posts a
 * remove-favorite request and reports the outcome through the same Handler. setActivity must be
 * called before rows are drawn, because getView inflates and loads images through that activity.
 */
package com.cyvivex.yifangdong.common.view;

import com.cyvivex.yifangdong.bean.Urls;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.cyvivex.yifangdong.R;
import com.cyvivex.yifangdong.bean.BaseResponse;
import com.cyvivex.yifangdong.bean.UserLoginResponse;
import com.cyvivex.yifangdong.bean.data.HouseInfo;
import com.cyvivex.yifangdong.bean.data.UserInfo;
import com.cyvivex.yifangdong.common.DataCenter;
import com.cyvivex.yifangdong.network.HttpClient;
import com.cyvivex.yifangdong.ui.buyhouse.HouseDetailActivity1;
import com.cyvivex.yifangdong.ui.favorite.FavoriteActivity;
import com.cyvivex.yifangdong.util.Trace;
import com.cyvivex.yifangdong.util.Util;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * Both listeners receive the Handler passed to the constructor, so the owning screen gets every
 * message from every row through that one Handler.
 */
public class FavoriteHouseListAdapter extends BaseAdapter {
	/**
	 * Stays null until setActivity is called, and getView dereferences it with no null check.
	 */
	private Activity activity;
	private Handler handler;
	/**
	 * setResults stores the given list itself in place of this one; getCount calls size() on it,
	 * so it must not be null.
	 */
	private List<HouseInfo> results = new ArrayList<HouseInfo>();

	public FavoriteHouseListAdapter(Handler handler) {
		this.handler = handler;
	}

	public List<HouseInfo> getResults() {
		return results;
	}

	public void setResults(List<HouseInfo> results) {
		this.results = results;
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public int getCount() {
		return results.size();
	}

	/**
	 * No item or id comes from the adapter; getView reads row data straight from results.
	 */
	public Object getItem(int arg0) {
		return null;
	}

	public long getItemId(int arg0) {
		return 0;
	}

	/**
	 * A recycled row keeps its old views, so every field and listener is set again on each call;
	 * otherwise a reused row would show or act on an earlier house.
	 */
	public View getView(int position, View v, ViewGroup arg2) {
		if (v == null) {
			v = (LinearLayout) activity.getLayoutInflater().inflate(
					R.layout.favorite_house_list, null);
		}
		final HouseInfo data = results.get(position);

		v.setClickable(true);
		v.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(activity, HouseDetailActivity1.class);
				intent.putExtra("houseinfo", data);

				activity.startActivity(intent);
			}
		});

		// Only the first image id is used: images "12,34" gives
		// ".../download4house?housefileid=12", and a lone "12" gives the same URL.
		String imgUrl=null;
		// 设置房屋图片
		Trace.e("房屋的图片路径为" + data.images);
		if (data.images != null && data.images.contains(",")) {
			String[] images = TextUtils.split(data.images, ",");
			if (images.length > 0) {
				imgUrl = Urls.BASE_URL + "/app/fileOperate/download4house?housefileid="
						+ images[0];
			}
		} else if (data.images != null && data.images.length() > 0) {
			imgUrl = Urls.BASE_URL + "/app/fileOperate/download4house?housefileid="
					+ data.images;
		}
		// Images that use ";" take the no-comma branch, so "12;34" first yields a URL ending
		// "housefileid=12;34"; this split cuts it to "housefileid=12".
		if(imgUrl!=null && imgUrl.contains(";"))
		{

			imgUrl=TextUtils.split(imgUrl, ";")[0];
		}
		if(imgUrl!=null&& imgUrl.contains(","))
		{

			imgUrl=TextUtils.split(imgUrl, ",")[0];
		}
		Trace.e("房屋图片为" + imgUrl);
		ImageView imgView = (ImageView) v.findViewById(R.id.shl_image);
		Glide.with(activity).load(imgUrl)
				.placeholder(R.drawable.banner_default).into(imgView);

		TextView timeView = (TextView) v.findViewById(R.id.shl_time);
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		Date date;
		long lDate = 0;
		try {
			// uploaddate is expected as "yyyy-MM-dd HH:mm:ss". A string that fails to parse leaves
			// lDate at 0, and the millisecond value is handed to Util.getFormatTimeStr as a
			// decimal string.
			date = simpleDateFormat.parse(data.uploaddate);
			lDate = date.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		timeView.setText(Util.getFormatTimeStr(String.valueOf(lDate)) + "更新");
		TextView areaView = (TextView) v.findViewById(R.id.shl_title);
		areaView.setText(data.housesize + "m²");
		TextView priceView = (TextView) v.findViewById(R.id.shl_price);
		priceView.setText(String.valueOf(results.get(position).price) + "万元");
		TextView nameView = (TextView) v.findViewById(R.id.shl_name);
		nameView.setText(data.viliagename);

		// 设置联系人监听器
		ImageButton buttonCall = (ImageButton) v.findViewById(R.id.contract);
		// A new listener bound to this row's HouseInfo is created on every bind, so a recycled row
		// never keeps the previous house.
		buttonCall.setOnClickListener(new ContractListener(data, handler));
		
		ImageButton buttonFavorite = (ImageButton) v.findViewById(R.id.favorite_ibtn);
		buttonFavorite.setOnClickListener(new CancelFavoriteListener(data,handler));
		
		return v;
	}

	/**
	 * Decides whether the contact step goes ahead. For an authenticated user it first fetches the
	 * poster's record to block contacting one's own listing.
	 */
	class ContractListener implements View.OnClickListener {
		private HouseInfo data;
		private Handler handler;

		public ContractListener(HouseInfo data, Handler handler) {
			super();
			this.data = data;
			this.handler = handler;
		}

		public void onClick(View v) {

			// 日志输出
			Log.i("IMG", "开始响应点击");
			//判断用户是否已经认证
			if(DataCenter.getInstance().isAuth()){
				RequestParams param=new RequestParams();
				param.put("userId", data.userid);
				Log.i("IMG", "用户id:" + data.userid);
				HttpClient.getInstance().post("services/auth/authsvr/getUser",param, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
										  byte[] responseBody) {
						// An empty body ends the callback with no toast and no message.
						String result = new String(responseBody);
						Trace.e(result);
						if(!TextUtils.isEmpty(result)){
							UserLoginResponse res=getResult(result);
							if(res!=null&&res.user!=null){
								UserInfo userInfo=res.user;
								// If the poster's mobile equals the logged-in user's mobile, the
								// listing is the user's own, so only a toast is shown and no
								// message is sent.
								if(userInfo.mobile.equals(DataCenter.getInstance().getUserInfo().mobile)){
									Util.showToast("这是您自己发布的房源！！");
								}else{
									Message msg = new Message();
									msg.what = 111;
									// The fetched user is attached only when the house has none.
									// This changes the HouseInfo shared with results, so later
									// taps and screens see it too.
									if(data.user==null){
										data.user=userInfo;
									}
									msg.obj = data;
									// handleMessage is called directly rather than queued, so the
									// owner's handling runs at once on the thread running this
									// callback.
									handler.handleMessage(msg);
								}
							}else{
								// Reached when the JSON cannot be parsed (getResult gave null) or
								// the reply has no user.
								Util.showToast("无法连接服务器，请重试");
							}
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
										  byte[] responseBody, Throwable error) {
						Util.showToast("无法连接服务器，请确认网络是否正常");
					}
				});
			}else{
				// Without authentication the house is passed on unchanged, so data.user may still
				// be null for the receiver.
				Message msg = new Message();
				msg.what = 111;
				msg.obj = data;
				handler.handleMessage(msg);
			}
			

		}

		/**
		 * Parses leniently: unknown fields are ignored and unquoted field names are allowed.
		 * Returns null on any IOException, and callers treat null as failure.
		 */
		UserLoginResponse getResult(String result) {

			ObjectMapper mapper = new ObjectMapper();
			// 忽略未知字段
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
					false);
			// 允许使用未带引号的字段名
			mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES,
					true);
			UserLoginResponse response = null;
			try {
				response = mapper.readValue(result, UserLoginResponse.class);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return response;
		}
	}
	
	/**
	 * Sends the remove-favorite request for one house. Only the server's success flag produces
	 * CANCEL_FAVORITE_SUCC.
	 */
	class CancelFavoriteListener implements View.OnClickListener{
		private HouseInfo data;
		private Handler handler;
		
		public CancelFavoriteListener(HouseInfo data,
				Handler handler) {
			super();
			this.data = data;
			this.handler = handler;
		}
		public void onClick(View v) {
			// When the user is not logged in, NOT_LOGIN is sent and no request is made.
			if (!Util.islogin()) {
				handler.sendEmptyMessage(FavoriteActivity.NOT_LOGIN);
				return;
			}
			// 异步请求取消收藏
			ObjectMapper mapper = new ObjectMapper();
			mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
			Map<String, String> param = new HashMap<String, String>();
			// Any exception while filling the map is swallowed, and the request still goes out
			// with the entries already put. If reading the user id fails, only houseid is sent.
			try {
				param.put("houseid", String.valueOf(data.id));
				param.put("userId",String.valueOf(DataCenter.getInstance().getUserInfo().id));
				Trace.e("收藏请求的数据为"+param );
			} catch (Exception e1) {
			}

			String url = "services/usr/usersvr/del2favorites";

			// The request carries houseid and userId as form parameters.
			HttpClient.getInstance().post(url, new RequestParams(param),
					new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
											  byte[] responseBody) {
							String result = new String(responseBody);
							Trace.e("请求成功响应结果为" + result);
							if (!TextUtils.isEmpty(result)) {
								ObjectMapper mapper = new ObjectMapper();
								mapper.configure(
										DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
										false);
								mapper.configure(
										JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES,
										true);
								// Lets a single JSON value fill an array-typed field of
								// BaseResponse instead of failing the parse.
								mapper.configure(
										DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY,
										true);

								BaseResponse response;
								try {
									response = mapper.readValue(result,
											BaseResponse.class);
									Trace.e("favorite" + response);
									if (response != null
											&& response.mResult != null) {
										// CANCEL_FAVORITE_SUCC is sent only when the server reports success.
										// Any other reply leaves the handler untouched.
										if (response.mResult.result) {
											DataCenter.getInstance().getUserInfo();
											handler.sendEmptyMessage(FavoriteActivity.CANCEL_FAVORITE_SUCC);
											Trace.e("action=" + response.mResult.action
													+ ";result="
													+ response.mResult.result);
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
							// The body can be null on failure, so it is logged only when present.
							// The toast shows the HTTP status code.
							if (responseBody != null) {
								String result = new String(responseBody);
								Trace.e(result);
							}
							Util.showToast("服务器错误" + statusCode);
						}
					});
			
			
		}
	}

}
