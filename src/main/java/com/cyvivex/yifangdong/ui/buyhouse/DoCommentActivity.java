/*
 * Lets a signed-in user post a text comment on a house whose id comes from the launching intent.
 * Tapping the title bar's submit action goes through save, which rejects empty text and shows a
 * progress dialog. The dialog's show callback then calls dosave, which sends the comment as JSON
 * and handles the reply. On success the new comment is broadcast on the EventBus as an
 * AddCommentEvent and the screen closes. pDialog is shared by these steps and by onDestroy, which
 * clears it.
 */
package com.cyvivex.yifangdong.ui.buyhouse;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.cyvivex.yifangdong.R;
import com.cyvivex.yifangdong.bean.CommentResponse;
import com.cyvivex.yifangdong.bean.data.UserInfo;
import com.cyvivex.yifangdong.common.DataCenter;
import com.cyvivex.yifangdong.event.AddCommentEvent;
import com.cyvivex.yifangdong.network.HttpClient;
import com.cyvivex.yifangdong.ui.auth.LoginActivity;
import com.cyvivex.yifangdong.ui.base.BaseActivity;
import com.cyvivex.yifangdong.util.Trace;
import com.cyvivex.yifangdong.util.Util;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class DoCommentActivity extends BaseActivity {
	private EditText detail;
	/**
	 * Sent as the comment's houseid. It stays 0 when the intent carries no extras, and
	 * Bundle.getInt also returns 0 for a missing key.
	 */
	private int houseid;

	private SweetAlertDialog pDialog;

	private TextView right_nav_tv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_do_comment);
		super.onCreate(savedInstanceState);
		// initTitle runs after setContentView so that findViewById can reach the title bar's text
		// view.
		initTitle();

		init();

	}

	@Override
	public void funcAction(View v) {
		super.funcAction(v);
		// The parent handler runs first, and then save checks the text before any request is made.
		save();
	}

	private void init() {

		Bundle bd = this.getIntent().getExtras();
		if (bd != null) {
			houseid = bd.getInt("houseid");

		}

		detail = (EditText) this.findViewById(R.id.detail_reason);
	}

	private void dosave() {

		String detail_reason = detail.getText().toString();

		JSONObject root = new JSONObject();
		JSONObject comment = new JSONObject();
		try {
			UserInfo userInfo = DataCenter.getInstance().getUserInfo();
			// A user id of 0 counts as not logged in, the same as having no user. The progress
			// dialog is closed here because no response callback will run to close it. The login
			// screen is then opened and nothing is sent.
			if (userInfo == null || userInfo.id == 0) {
				pDialog.dismiss();
				Util.showToast("您还未登录");
				Intent intent = new Intent(DoCommentActivity.this,
						LoginActivity.class);
				startActivity(intent);
				return;
			}

			// The body has the shape {"comment":{"replyid":userId,"content":text,"houseid":id}},
			// and replyid carries the poster's own user id.
			comment.put("replyid", userInfo.id);
			comment.put("content", detail_reason);
			comment.put("houseid", houseid);
			root.put("comment", comment);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		StringEntity entity = null;
		try {
			entity = new StringEntity(root.toString(), "utf-8");
			Trace.e("评论请求参数为" + root);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		HttpClient.getInstance().post("services/usr/usersvr/addcomment", entity,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {

						String result = new String(responseBody);
						Trace.e("评论的返回结果为" + result);
						// The dialog closes before parsing, so it closes even when the reply
						// cannot be read. onDestroy has cleared it if the screen is gone.
						if (pDialog != null) {
							pDialog.dismiss();
						}

						// When checkIfNeedRelogin returns true, none of the parsing, toasts or
						// event below run.
						if (!Util.checkIfNeedRelogin(result)) {
							// Unknown JSON fields are ignored and unquoted field names are
							// accepted, so extra or loosely written fields in the reply do not
							// make parsing fail.
							ObjectMapper mapper = new ObjectMapper();
							mapper.configure(
									DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
									false);
							mapper.configure(
									JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES,
									true);
							CommentResponse response = null;
							try {
								response = mapper.readValue(result,
										CommentResponse.class);
								Trace.e("响应结果为" + response);

							} catch (IOException e) {
								e.printStackTrace();
							}

							// Success needs a parsed reply with a non-null comment. A parse error
							// leaves response null and shows the failure toast instead.
							if (response != null && response.comment != null) {
								Util.showToast("评论成功");
								EventBus.getDefault().post(
										new AddCommentEvent(response.comment));
								finish();
							} else {
								Util.showToast("评论失败，请稍后重试");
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
						// The HTTP status code is shown to the user, and the screen stays open so
						// the text can be sent again.
						Util.showToast("服务器错误:" + statusCode);
					}

				});

	}

	private void save() {
		if (TextUtils.isEmpty(detail.getText().toString())) {
			Util.showToast("请输入你的评论内容");
		} else {
			pDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
			pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
			pDialog.setTitleText("加载中...");
			// Cancelling only closes the dialog; a request already sent keeps running.
			pDialog.setCancelable(true);

			// The request starts only once the dialog is on screen, so the dismiss calls in dosave
			// act on a shown dialog.
			pDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialogInterface) {
					dosave();
				}
			});
			pDialog.show();

		}
	}

	private void initTitle() {
		right_nav_tv = (TextView) findViewById(R.id.right_nav_tv);
		right_nav_tv.setVisibility(View.VISIBLE);
		right_nav_tv.setText("提交");
		setTitle("参与评论");
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (pDialog != null) {
			pDialog.dismiss();
			pDialog = null;
		}
	}


}
