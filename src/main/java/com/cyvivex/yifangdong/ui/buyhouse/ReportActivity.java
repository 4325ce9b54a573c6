/*
 * Lets the user report a house. Tapping the reason field opens a picker with five fixed reasons,
 * and the title-bar action goes through save. save requires a picked reason and non-empty detail
 * text, then shows a progress dialog whose show listener calls dosave. dosave posts the user id
 * and the "reason: detail" text to submitfeedback, and on a true result it toasts and finishes the
 * screen. onDestroy dismisses both popups and nulls pDialog, which the network callbacks check
 * before dismissing.
 */
package com.cyvivex.yifangdong.ui.buyhouse;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.pickerview.OptionsPopupWindow;
import com.cyvivex.yifangdong.R;
import com.cyvivex.yifangdong.bean.BaseResponse;
import com.cyvivex.yifangdong.common.DataCenter;
import com.cyvivex.yifangdong.network.HttpClient;
import com.cyvivex.yifangdong.ui.base.BaseActivity;
import com.cyvivex.yifangdong.util.Trace;
import com.cyvivex.yifangdong.util.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportActivity extends BaseActivity implements View.OnClickListener {

	private TextView choosereason;
	private EditText detail;
	private OptionsPopupWindow pwOptions;
	private ArrayList<String> options1Items = new ArrayList<String>();
	private SweetAlertDialog pDialog;
	/**
	 * This flag is set only by the picker callback, so text typed or shown in the reason field
	 * alone does not count as a choice.
	 */
	private boolean hasChooseReason = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_report);
		super.onCreate(savedInstanceState);
		initTitle();
		init();
	}

	@Override
	public void funcAction(View v) {
		super.funcAction(v);
		save();
	}

	private void initTitle() {
		right_nav_tv.setVisibility(View.VISIBLE);
		// The right-hand title text is made visible here and serves as the submit button.
		right_nav_tv.setText("提交");
		setTitle("举报");
	}

	private void init() {
		choosereason = (TextView) findViewById(R.id.choosereason);
		detail = (EditText) findViewById(R.id.detail_reason);
		choosereason.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.choosereason:
			showHouseTypeView(v);
			break;
		}

	}

	private void dosave() {
		// The reason is taken from the TextView that the picker writes into, so it matches the
		// selected option text.
		String reason = choosereason.getText().toString();
		String detail_reason = detail.getText().toString();

		JSONObject al = new JSONObject();
		JSONObject d = new JSONObject();
		try {
			d.put("userid", DataCenter.getInstance().getUserInfo().id);

			// The content joins reason and detail with ": "; reason "X" and detail "Y" give "X:
			// Y".
			d.put("content", reason + ": " + detail_reason);

			al.put("feedback", d);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		StringEntity entity = null;
		try {
			entity = new StringEntity(al.toString(), "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Trace.e("request:" + al.toString());
		HttpClient.getInstance().post("services/house/housesvr/submitfeedback",
				entity, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// The bytes are decoded with the platform default charset.
						String result = new String(responseBody);
						Trace.e(result);
						// onDestroy has cleared the dialog if the screen is gone.
						if (pDialog != null) {
							pDialog.dismiss();
						}
						// When checkIfNeedRelogin returns true, parsing is skipped and this
						// handler shows no toast.
						if (!Util.checkIfNeedRelogin(result)) {
							ObjectMapper mapper = new ObjectMapper();
							mapper.configure(
									DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
									false);
							mapper.configure(
									JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES,
									true);
							BaseResponse response = null;
							try {
								response = mapper.readValue(result,
										BaseResponse.class);
							} catch (IOException e) {
								e.printStackTrace();
							}
							// Success requires a parsed response whose mResult.result is true; a
							// parse failure leaves response null and falls through to the failure
							// toast.
							if (response != null && response.mResult != null
									&& response.mResult.result) {
								Util.showToast("举报成功");
								finish();
							} else {
								Util.showToast("举报失败，请稍后重试");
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
						if (pDialog != null) {
							pDialog.dismiss();
						}
						Util.showToast("服务器错误:" + statusCode);
					}
				});
	}

	private void save() {
		// Checks run in order, reason first and then detail, so only the first missing input is
		// reported.
		if (!hasChooseReason) {
			Util.showToast("请先选择举报原因");
		} else if (TextUtils.isEmpty(detail.getText().toString())) {
			Util.showToast("请输入你要举报的其他原因说明");
		} else {
			pDialog = new SweetAlertDialog(this,
					SweetAlertDialog.PROGRESS_TYPE);
			pDialog.getProgressHelper()
					.setBarColor(Color.parseColor("#A5DC86"));
			pDialog.setTitleText("加载中...");
			// The dialog can be cancelled, but the request is already in flight and its callback
			// still runs.
			pDialog.setCancelable(true);
			// Posting from onShow means the request starts only once the progress dialog is
			// actually on screen.
			pDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialogInterface) {

					dosave();
				}
			});
			pDialog.show();

		}
	}

	private void showHouseTypeView(View v) {
		// A new picker is built on each tap, and the options list is cleared first so repeated
		// taps do not pile up duplicate reasons.
		pwOptions = new OptionsPopupWindow(this);
		options1Items.clear();
		options1Items.add("房东有欺诈行为");
		options1Items.add("房源信息涉嫌虚假捏造");
		options1Items.add("房东即非房主或业务房主授权");
		options1Items.add("房东恶意跳价");
		options1Items.add("其他原因");

		pwOptions.setPicker(options1Items, null, null, false);
		pwOptions.setLabels("", "", "");
		// The picker always opens on the first reason, whatever was picked before.
		pwOptions.setSelectOptions(0, 0, 0);
		// 点击完成按钮
		pwOptions
				.setOnoptionsSelectListener(new OptionsPopupWindow.OnOptionsSelectListener() {
					@Override
					public void onOptionsSelect(int options1, int option2,
												int options3) {

						// options1 is an index into the five reasons; for example 4 picks the last
						// entry.
						String tx = options1Items.get(options1);
						Trace.e(tx);
						choosereason.setText(tx);
						choosereason.setTextColor(getResources().getColor(
								R.color.default_black));
						hasChooseReason = true;

					}
				});
		pwOptions.showAtLocation(v, Gravity.BOTTOM, 0, 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing both windows here keeps them from outliving the activity.
		if (pwOptions != null) {
			pwOptions.dismiss();
			pwOptions = null;
		}

		if (pDialog != null) {
			pDialog.dismiss();
			pDialog = null;
		}
	}

}
