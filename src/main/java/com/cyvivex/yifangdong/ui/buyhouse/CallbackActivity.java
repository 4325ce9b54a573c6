/*
 * Lets the buyer enter a phone number so the landlord can call them back. The send button and the
 * keyboard's send or enter action both lead to sendToLandlord. It checks the number with
 * Util.isMobileNO, then posts it with the house's landlord id and the current GPS address. The
 * screen closes only when the server reports success. The house and user objects are read from the
 * extras that CallLanlordActivity puts on the intent.
 */
package com.cyvivex.yifangdong.ui.buyhouse;

import com.cyvivex.yifangdong.bean.Urls;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.cyvivex.yifangdong.R;
import com.cyvivex.yifangdong.bean.data.HouseInfo;
import com.cyvivex.yifangdong.bean.data.UserInfo;
import com.cyvivex.yifangdong.common.DataCenter;
import com.cyvivex.yifangdong.network.HAResponseHandler;
import com.cyvivex.yifangdong.network.HttpUtils;
import com.cyvivex.yifangdong.util.Util;

public class CallbackActivity extends Activity implements View.OnClickListener, TextView.OnEditorActionListener {
	private LinearLayout ll_callback_close;
	private ImageView iv_callback_clear;
	private EditText et_callback_number;
	private Button btn_send;
	/**
	 * Refreshed from the input box on every send attempt, so it always holds the text that was
	 * submitted last.
	 */
	private String number;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_callback);
		init();
	}

	/**
	 * 初始化
	 */
	private void init() {
		ll_callback_close = (LinearLayout) findViewById(R.id.ll_callback_close);
		iv_callback_clear = (ImageView) findViewById(R.id.iv_callback_clear);
		et_callback_number = (EditText) findViewById(R.id.et_callback_number);
		btn_send = (Button) findViewById(R.id.btn_send);
		
		//点击事件
		ll_callback_close.setOnClickListener(this);
		iv_callback_clear.setOnClickListener(this);
		btn_send.setOnClickListener(this);
		et_callback_number.setOnEditorActionListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 关闭页面
		case R.id.ll_callback_close:
			finish();
			break;
		// 清除输入框中的文字
		case R.id.iv_callback_clear:
			et_callback_number.setText("");
			break;
		// 发送
		case R.id.btn_send:
			sendToLandlord();
			break;

		default:
			break;
		}
		
	}
	
	/**
	 * 点击回车键也要提交
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Returning true consumes the send action or enter key so the editor does not handle it
		// again; any other action returns false and gets default handling.
		if (actionId == EditorInfo.IME_ACTION_SEND || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {  
			// Enter comes as a key-down and a key-up: only the key-down sends.
			if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
				sendToLandlord();
			}
			// The key-up is consumed too, even though it sends nothing.
			return true;
		}
		return false;
	}

	/**
	 * 发送号码给房东
	 */
	private void sendToLandlord() {
		number = et_callback_number.getText().toString();

		// Invalid input shows a toast and sends nothing, and the screen stays open for another
		// try.
		if (Util.isMobileNO(number)) {
			HttpUtils httpUtils = new HttpUtils(CallbackActivity.this);
			Intent intent = getIntent();
			// Throws if the activity was started without extras, because getExtras() then returns
			// null.
			HouseInfo houseInfo = (HouseInfo) intent.getExtras().get("houseInfo");
			UserInfo userInfo = (UserInfo) intent.getExtras().get( "userInfo");
			// The house names its landlord even when it carries no user record.
			int userid = houseInfo.userid;
			int dialid=houseInfo.userid;
			// DataCenter must already hold a GPS address, or this chain throws before any request
			// is built.
			String address = DataCenter.getInstance().getGPSLocation().getAddress().address;
			
			RequestParams params = new RequestParams();
			params.put("userid", userid);
			params.put("dialid", dialid);
			params.put("address", address);
			// mobile carries the number the buyer typed, which has already passed the isMobileNO
			// check.
			params.put("mobile", number);
			
			httpUtils.post(Urls.BASE_URL + "/yifangdong/services/usr/usersvr/callback2mobile", params, new HAResponseHandler(){
				@Override
				public void onSuccess(int code, String json, String msg) {
					// Closing only on success keeps the screen open after a failure. Each later
					// tap posts a new request.
					finish();
					System.out.println("发送号码成功\ncode="+code+"\njson="+json+"\nmsg="+msg);
				}
				
				@Override
				public void onFailure(int code, String msg, Throwable e) {
					System.out.println("发送号码失败\ncode="+code+"\nmsg="+msg+"\ne="+e);
				}
			});
			

		} else {
			Util.showToast("号码输入有误，请重新输入！");
		}

	}



}
