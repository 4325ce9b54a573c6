/*
 * Binds a list of HouseInfo records to rows of the selling_house_list layout. Each row gets the
 * first image, the upload time, the name, the price and a status label, plus listeners for row,
 * edit and delete taps. Row and edit taps post a Message to the Handler right away. A delete tap
 * opens a warning dialog; confirming it opens a progress dialog whose show callback posts the
 * delete request, and the response handler closes that dialog and, on success, posts the row
 * index. The list is held by reference and swapped by refreshData, which redraws the rows.
 */
package com.cyvivex.yifangdong.common.view;

import com.cyvivex.yifangdong.bean.Urls;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.bumptech.glide.Glide;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.cyvivex.yifangdong.R;
import com.cyvivex.yifangdong.bean.BaseResponse;
import com.cyvivex.yifangdong.bean.data.HouseInfo;
import com.cyvivex.yifangdong.network.HttpClient;
import com.cyvivex.yifangdong.ui.sellhouse.PubHouseStep0Activity;
import com.cyvivex.yifangdong.util.Trace;
import com.cyvivex.yifangdong.util.Util;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * Row adapter for the seller's house list. It reports actions to the handler with
 * PubHouseStep0Activity's codes: HOUSEDETAIL (row tapped, obj is the HouseInfo), DELETE_HOUSE
 * (delete succeeded, obj is the row index) and EDIT_HOUSE (edit tapped, obj is the row index).
 */
public class SellHouseListAdapter extends BaseAdapter {

	/**
	 * Backs getCount and getView; it is the caller's list itself, not a copy, so edits the caller
	 * makes show up after the next notifyDataSetChanged.
	 */
	private List<HouseInfo> results;
	private Context context;
	private Handler handler;
	/**
	 * Progress dialog of the latest confirmed delete; the onShow callback reads this field when
	 * the dialog appears and passes it to deletehouse.
	 */
	private SweetAlertDialog pDialog;

	public SellHouseListAdapter(Context context, List<HouseInfo> results,
			Handler handler) {
		this.context = context;
		this.results = results;
		this.handler = handler;
	}
	public List<HouseInfo> getResults(){
		return results;
	}

	@Override
	public int getCount() {
		return results.size();
	}

	@Override
	public Object getItem(int position) {
		// getItem and getItemId give nothing per row; rows are identified by the index or
		// HouseInfo carried in handler messages instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {

			// Inflated with a null parent, so the layout's root layout params are not applied; a
			// non-null convertView is reused as is.
			convertView = (LinearLayout) LayoutInflater.from(context).inflate(
					R.layout.selling_house_list, null);
		}

		HouseInfo data = results.get(position);

		// Listeners are set again on every bind, since a reused view would otherwise keep the
		// listeners of the row it showed before.
		convertView.setClickable(true);
		convertView.setOnClickListener(new ConvertViewClickListener(data));
		String imgurl = null;
		Trace.e("房屋的图片路径为" + data.images);
		// Example: images "12,34" splits to ["12","34"] and the URL ends in housefileid=12; a
		// single "12" with no comma is used whole; null or empty leaves imgurl null.
		if (data.images != null && data.images.contains(",")) {
			String[] images = TextUtils.split(data.images, ",");
			if (images.length > 0) {
				imgurl = Urls.BASE_URL + "/app/fileOperate/download4house?housefileid="
						+ images[0];
			}
		} else if (data.images != null && data.images.length() > 0) {
			imgurl = Urls.BASE_URL + "/app/fileOperate/download4house?housefileid=" + data.images;
		}
		// Anything from the first ';' in the built URL is dropped, so "...housefileid=12;13"
		// becomes "...housefileid=12".
		if (imgurl != null && imgurl.contains(";")) {
			imgurl = TextUtils.split(imgurl, ";")[0];
		}
		Trace.e("房屋图片为" + imgurl);
		// -----------------图片网址：
		ImageView imageView = (ImageView) convertView
				.findViewById(R.id.shl_image);
		Glide.with(context).load(imgurl)
		.placeholder(R.drawable.banner_default).into(imageView);
		// ---------------更新时间：
		TextView time = (TextView) convertView.findViewById(R.id.shl_time);
		// uploaddate is read in the device's default time zone; if parsing fails, ts stays 0 and
		// that value is what gets formatted.
		DateFormat fmt =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");   
		Date date;
		long ts = 0 ;
		try {
			date = fmt.parse(data.uploaddate);
			ts = date.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}  
	
		
		
		// The time is passed to Util as a decimal string of epoch milliseconds.
		time.setText(Util.getFormatTimeStr(String.valueOf(ts)) + "更新");
		// -----------------名称：
		TextView name = (TextView) convertView.findViewById(R.id.shl_name);
		name.setText(data.viliagename);
		// ------------------价格：
		TextView priceView = (TextView) convertView.findViewById(R.id.shl_price);
		priceView.setText(data.price + "万元");
		Button deleteButton = (Button) convertView
				.findViewById(R.id.shl_delete);
		TextView statusTV = (TextView) convertView.findViewById(R.id.status);
		// The listener keeps both the bind-time position, which is reported back after a delete,
		// and the HouseInfo, whose id is sent to the server.
		deleteButton.setOnClickListener(new DeleteClickListener(position, data));
		// ------------------编辑
		Button editButton = (Button) convertView.findViewById(R.id.shl_edit);
		editButton.setOnClickListener(new EditClickListener(position));

		HouseInfo houseInfo = results.get(position);

		// Statuses 1 to 3 hide both buttons; 0 and 5 show them. Any other status, such as 4,
		// changes neither the buttons nor the label, so a reused view keeps what it showed before.
		if (houseInfo.status < 4 && houseInfo.status > 0) {
			editButton.setVisibility(View.GONE);
			deleteButton.setVisibility(View.GONE);
			statusTV.setText("审核中");
		}
		if (houseInfo.status == 0) {
			editButton.setVisibility(View.VISIBLE);
			deleteButton.setVisibility(View.VISIBLE);
			statusTV.setText("暂存");
		}
		if (houseInfo.status == 5) {
			editButton.setVisibility(View.VISIBLE);
			deleteButton.setVisibility(View.VISIBLE);
			statusTV.setText("审核通过");
		}
		
		return convertView;
	}

	/**
	 * Keeps the HouseInfo bound at the time of the tap, so a tap reports that object even if the
	 * list is later replaced.
	 */
	class ConvertViewClickListener implements View.OnClickListener {

		private HouseInfo data;

		public ConvertViewClickListener(HouseInfo data) {
			this.data = data;
		}

		@Override
		public void onClick(View view) {
			Message msg = new Message();
			msg.what = PubHouseStep0Activity.HOUSEDETAIL;
			msg.obj = data;
			handler.sendMessage(msg);
		}

	}

	class DeleteClickListener implements View.OnClickListener {
		private int index;
		private HouseInfo data;

		public DeleteClickListener(int index, HouseInfo data) {
			this.index = index;
			this.data = data;
		}

		@Override
		public void onClick(View view) {
			new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE)
					.setContentText("房东，房子删除后不可恢复，确定要删除吗？").setCancelText("取消")
					.setConfirmText("确定").showCancelButton(true)
					.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {

						@Override
						public void onClick(SweetAlertDialog sDialog) {
							sDialog.dismiss();

						}
					})
					.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

						@Override
						public void onClick(SweetAlertDialog sDialog) {
							// The request starts from onShow, so it runs only once the progress
							// dialog is on screen and the response handler has a shown dialog to
							// close.
							sDialog.dismiss();
							pDialog = new SweetAlertDialog(context,
									SweetAlertDialog.PROGRESS_TYPE);
							pDialog.getProgressHelper().setBarColor(
									Color.parseColor("#A5DC86"));
							pDialog.setTitleText("加载中...");
							// While cancelable, the user can close the dialog with back; the
							// request still runs and its handler still posts DELETE_HOUSE on
							// success.
							pDialog.setCancelable(true);
							pDialog.setOnShowListener(new DialogInterface.OnShowListener() {

								@Override
								public void onShow(DialogInterface dialogInterface) {
									deletehouse(DeleteClickListener.this.data.id,
											DeleteClickListener.this.index, SellHouseListAdapter.this.pDialog);

								}
							});
							pDialog.show();
						}

					}).show();
		}
	}

	private void deletehouse(int houseid, int index, SweetAlertDialog pDialog2) {
		ObjectMapper mapper = new ObjectMapper();
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		// The single houseid value goes out as form parameters through RequestParams.
		Map<String, String> param = new HashMap<String, String>();
		try {
			param.put("houseid", String.valueOf(houseid));
			Trace.e(param.toString());
		} catch (Exception e) {
		}
		// The relative path is posted through the shared HttpClient; the handler gets the row
		// index and the dialog it must close.
		HttpClient.getInstance().post("services/house/housesvr/del2house",
				new RequestParams(param), new MyAsyncHttpResponseHandler(index,
						pDialog2));

	}

	class EditClickListener implements View.OnClickListener {

		private int index;

		public EditClickListener(int index) {
			this.index = index;
		}

		@Override
		public void onClick(View view) {

			Message msg = new Message();
			msg.what = PubHouseStep0Activity.EDIT_HOUSE;
			// The int index is autoboxed to an Integer in msg.obj.
			msg.obj = index;
			handler.sendMessage(msg);
		}
	}


	/**
	 * Any non-empty body that parses into a non-null BaseResponse counts as a successful delete.
	 * Only then is DELETE_HOUSE sent; a failed request dismisses the dialog too.
	 */
	class MyAsyncHttpResponseHandler extends AsyncHttpResponseHandler {

		private int index;
		private SweetAlertDialog pDialog2;

		public MyAsyncHttpResponseHandler(int index, SweetAlertDialog pDialog2) {
			this.index = index;
			this.pDialog2 = pDialog2;
		}

		// 请求成功
		@Override
		public void onSuccess(int statusCode, org.apache.http.Header[] headers,
				byte[] responseBody) {
			// Decoded with the platform default charset.
			String result = new String(responseBody);
			Trace.e("请求成功响应结果为" + result);
			if (!TextUtils.isEmpty(result)) {
				ObjectMapper mapper = new ObjectMapper();
				// The mapper ignores unknown fields, allows unquoted names and wraps single values
				// as arrays, so most JSON shapes parse. An empty body or an IOException leaves the
				// progress dialog open, and only the stack trace is printed.
				mapper.configure(
						DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
						false);
				mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES,
						true);
				mapper.configure(
						DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY,
						true);
				BaseResponse response;
				try {
					response = mapper.readValue(result, BaseResponse.class);
					if (response != null) {
						Util.showToast("删除成功");
						// The dialog is closed before the handler hears of the delete.
						pDialog2.dismissWithAnimation();
						Message msg = new Message();
						msg.what = PubHouseStep0Activity.DELETE_HOUSE;
						msg.obj = index;
						handler.sendMessage(msg);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}

		// 请求失败
		@Override
		public void onFailure(int statusCode, org.apache.http.Header[] headers,
				byte[] responseBody, Throwable error) {
			if (null != responseBody) {
				String result = new String(responseBody);
				Trace.e(result);
			}
			// Shows the HTTP status code in the toast and closes the dialog. The body is only logged.
			Util.showToast("服务器错误" + statusCode);
			pDialog2.dismiss();
		}
	}

	/**
	 * Replaces the backing list reference and asks the ListView to redraw with the new rows.
	 */
	public void refreshData(List<HouseInfo> results) {
		this.results = results;

		notifyDataSetChanged();

	}

}
