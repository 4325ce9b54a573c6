/*
 * Shows a listing's summary and its landlord, taking the HouseInfo from the "info" extra. Tapping
 * call opens AfterCalled with the landlord's name and phone and the house and landlord ids, then
 * uploads a dial record. Tapping the unconnected area opens CallbackActivity with the house and
 * user objects. init must run before setPersonalMsg, which writes into the views init looks up,
 * and setPersonalMsg must set houseInfo before onClick or UploadCallRecords read it.
 */
package com.cyvivex.yifangdong.ui.buyhouse;

import com.cyvivex.yifangdong.bean.Urls;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.cyvivex.yifangdong.R;
import com.cyvivex.yifangdong.bean.data.HouseExtra;
import com.cyvivex.yifangdong.bean.data.HouseInfo;
import com.cyvivex.yifangdong.bean.data.UserInfo;
import com.cyvivex.yifangdong.common.DataCenter;
import com.cyvivex.yifangdong.network.HAResponseHandler;
import com.cyvivex.yifangdong.network.HttpUtils;

public class CallLanlordActivity extends Activity implements View.OnClickListener {
	private LinearLayout ll_close;
	private LinearLayout lanlord_ll_unconnect;
	private TextView tv_calllandload_address;
	private TextView tv_calllandload_price;
	private TextView tv_calllandload_name;
	private ImageView iv_calllandlord_head; //房东头像
	private Button btn_calllandlord_call;//拨打
	private HouseInfo houseInfo;
	private UserInfo userInfo;
	/**
	 * Set to "" when the house has no user record but left null when the record has no mobile; the
	 * button label checks only for null.
	 */
	private String landlordPhone;
	/**
	 * Stays null when the house has no user record and is then passed to AfterCalled as a null
	 * extra.
	 */
	private String landlordName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call_lanlord);
		init();
		
		setPersonalMsg();

	}

	/**
	 * 个人信息
	 */
	private void setPersonalMsg() {
		// Needs an "info" extra that is a HouseInfo; without extras getExtras() returns null and
		// this line throws.
		houseInfo= (HouseInfo) getIntent().getExtras().get("info");
		HouseExtra houseExtra=new HouseExtra(houseInfo);
		// Room, office and toilet counts come from HouseExtra, so counts of 3, 2 and 1 give the
		// village name followed by " 3室2厅1卫".
		tv_calllandload_address.setText(
				houseInfo.viliagename+" "+
				houseExtra.room+"室"+houseExtra.office+"厅"
				+houseExtra.tolite+"卫");
		// The price is concatenated unchanged before the suffix, so a price of 120 reads
		// "120.00万元".
		tv_calllandload_price.setText(houseInfo.price+".00万元");
		 userInfo=houseInfo.user;
		if (userInfo!=null) {
			landlordName=userInfo.name;
			tv_calllandload_name.setText(landlordName);
			landlordPhone=userInfo.mobile;
		}else {
			// With no user record the name label keeps its layout text, and the button below reads
			// "呼叫 " with no number.
			landlordPhone="";
		}
		// A user record without a mobile leaves landlordPhone null, so the button keeps its layout
		// text.
		if (landlordPhone!=null) {
			btn_calllandlord_call.setText("呼叫 "+landlordPhone);
		}
		
	}

	/**
	 * 初始化
	 */
	private void init() {
		ll_close = (LinearLayout) findViewById(R.id.ll_close);
		// 房东头像
		iv_calllandlord_head = (ImageView) findViewById(R.id.iv_calllandlord_head);
		// 拨打
		btn_calllandlord_call = (Button) findViewById(R.id.btn_calllandlord_call);
		// 房源地址
		tv_calllandload_address = (TextView) findViewById(R.id.tv_calllandload_address);
		// 房源价格
		tv_calllandload_price = (TextView) findViewById(R.id.tv_calllandload_price);
		// 房东姓名
		tv_calllandload_name = (TextView) findViewById(R.id.tv_calllandload_name);
		
		lanlord_ll_unconnect=(LinearLayout) findViewById(R.id.lanlord_ll_unconnect);
		// 点击事件
		ll_close.setOnClickListener(this);
		btn_calllandlord_call.setOnClickListener(this);
		lanlord_ll_unconnect.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 关闭
		case R.id.ll_close:
			finish();
			break;
		// 拨打
		case R.id.btn_calllandlord_call:
			Intent intent = new Intent(this, AfterCalled.class);
			intent.putExtra("landlordName", landlordName);
			intent.putExtra("landlordPhone", landlordPhone);
			intent.putExtra("houseId", houseInfo.id);
			// The house names its landlord even when it carries no user record.
			intent.putExtra("userId", houseInfo.userid);
			// startActivity returns immediately, so the dial record is uploaded while AfterCalled
			// is opening.
			startActivity(intent);
			//上传拨打的记录
			UploadCallRecords();
			
			
			break;
			//响应回电
		case R.id.lanlord_ll_unconnect:
			Intent intentCallback= new Intent();
			intentCallback.putExtra("houseInfo", houseInfo);
			// userInfo is null when the house has no user record; CallbackActivity reads both
			// objects back by these same keys.
			intentCallback.putExtra("userInfo", userInfo);
			intentCallback.setClass(getApplicationContext(), CallbackActivity.class);
			startActivity(intentCallback);
			
			break;

		default:
			break;
		}

	}
	
	/**
	 * 上传拨打记录
	 */
	private void UploadCallRecords() {
		HttpUtils httpUtils = new HttpUtils(this);
		RequestParams params = new RequestParams();
		// The caller's id comes from DataCenter, and dialid is the house's landlord id. DataCenter
		// must already hold the signed-in user and a GPS address, or this chain throws.
		String  userid=DataCenter.getInstance().getUserInfo().id+"";
		params.put("userid", userid);
		String  dialid=houseInfo.userid+"";
		params.put("dialid", dialid);
		String address=DataCenter.getInstance().getGPSLocation().getAddress().address;
		params.put("address", address);
		System.out.println("userid="+userid+"\ndialid="+dialid+
				"\naddress="+address);
		// Nothing waits on the result: both callbacks only log, and a failed upload is not
		// retried.
		httpUtils.post(Urls.BASE_URL + "/yifangdong/services/usr/usersvr/dial2mobile",
				params,new HAResponseHandler() {
					
					@Override
					public void onSuccess(int code, String json, String msg) {
						System.out.println("上传成功："+"json=="+json+"\nmsg=="+msg);
					}
					
					@Override
					public void onFailure(int code, String msg, Throwable e) {
						System.out.println("上传失败："+"code=="+code+"msg=="+msg);
					}
				});
		
	}
	

}
