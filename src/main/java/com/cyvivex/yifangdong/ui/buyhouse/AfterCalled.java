/*
 * Runs after the buyer taps call on a listing. It first offers a dialog that dials the landlord
 * directly, then shows five feedback buttons; any tap posts one reason code for the house and
 * landlord and closes the screen. The house and user ids come from the launching intent and go
 * into one RequestParams built in onCreate, and onClick adds reasontype to it before posting. Init
 * must run before any click, because onClick depends on tempButton already pointing at a button.
 */
package com.cyvivex.yifangdong.ui.buyhouse;

import com.cyvivex.yifangdong.bean.Urls;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.loopj.android.http.RequestParams;
import com.cyvivex.yifangdong.R;
import com.cyvivex.yifangdong.network.HAResponseHandler;
import com.cyvivex.yifangdong.network.HttpUtils;
import com.cyvivex.yifangdong.util.Util;

public class AfterCalled extends Activity implements View.OnClickListener {
	private LinearLayout ll_callback_close;
	private Button button1, button2, button3, button4, button5,
			tempButton;
	private Intent intent;
	private HttpUtils httpUtils;
	/**
	 * Built once in onCreate with houseid and userid; the clicked button adds reasontype just
	 * before the single post.
	 */
	private RequestParams params;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.yhq_aftercalled);
		intent = getIntent();
		// show() returns at once, so the rest of onCreate runs while the dialog is open; the
		// dialog uses only the name and phone extras.
		showDialog(intent);
		Init();
		httpUtils = new HttpUtils(this);
		// A missing extra falls back to 0, so both ids are sent as 0 if the launcher omits them.
		int houseid = intent.getIntExtra("houseId", 0);
		int userid = intent.getIntExtra("userId", 0);
		params = new RequestParams();
		params.put("houseid", houseid);
		params.put("userid", userid);
	}

	private void Init() {
		ll_callback_close = (LinearLayout) findViewById(R.id.ll_callback_close);
		button1 = (Button) findViewById(R.id.btn_send);
		button2 = (Button) findViewById(R.id.button2);
		button3 = (Button) findViewById(R.id.button3);
		button4 = (Button) findViewById(R.id.button4);
		button5 = (Button) findViewById(R.id.button5);
		// tempButton holds the last tapped button; starting it at button1 keeps the first onClick
		// from touching null.
		tempButton = button1;
		ll_callback_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		button1.setOnClickListener(this);
		button2.setOnClickListener(this);
		button3.setOnClickListener(this);
		button4.setOnClickListener(this);
		button5.setOnClickListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		tempButton.setBackground(getResources().getDrawable(
				R.drawable.yhq_button_radius_orange));
		tempButton
				.setTextColor(getResources().getColor(R.color.bgcolor_orange));
		tempButton = (Button) v;
		((Button) v).setBackground(getResources().getDrawable(
				R.drawable.yhq_button_radius_orange));
		((Button) v).setTextColor(getResources().getColor(R.color.bgcolor_orange));
		
		// Each button maps to its own reasontype, for example button3 puts 70; only these five
		// buttons use this listener, so the default case is not reached.
		switch (v.getId()) {
		case R.id.btn_send:
			params.put("reasontype", 68);
			break;
		case R.id.button2:
			params.put("reasontype", 69);
			break;
		case R.id.button3:
			params.put("reasontype", 70);
			break;
		case R.id.button4:
			params.put("reasontype", 71);
			break;
		case R.id.button5:
			params.put("reasontype", 72);
			break;
		default:
			break;
		}
		// The post is asynchronous, so finish() below runs before either callback; the callbacks
		// only toast and log and touch no view of this screen.
		httpUtils.post(Urls.BASE_URL + "/yifangdong/services/house/housesvr/submitfeedback2", params, new HAResponseHandler(){
			@Override
			public void onSuccess(int code, String json, String msg) {
				Util.showToast("已通知对方,请耐心等待");
				System.out.println("反馈信息成功\ncode="+code+"\njson="+json+"\nmsg="+msg);
			}
			
			@Override
			public void onFailure(int code, String msg, Throwable e) {
				System.out.println("反馈信息失败\ncode="+code+"\nmsg="+msg+"\ne="+e);
			}
		});
		
		finish();
	}
	
	private void showDialog(Intent i) {
		final String landlordName = i.getStringExtra("landlordName");
		final String landlordPhone = i.getStringExtra("landlordPhone");
		// String concatenation turns a missing name or phone extra into the text "null" in the
		// message.
		new AlertDialog.Builder(this).setMessage(landlordName + "  " + landlordPhone)
		.setPositiveButton("呼叫", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// ACTION_CALL places the call without opening the dialer, so the app needs the
				// CALL_PHONE permission; the negative button is given no listener and just closes
				// the dialog.
				Intent intent = new Intent(Intent.ACTION_CALL);
				intent.setData(Uri.parse("tel:" + landlordPhone));
				startActivity(intent);
			}
		}).setNegativeButton("取消", null).show();
	}
	
}
