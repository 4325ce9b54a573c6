/*
 * Screen for rebinding the signed-in account to a new mobile number in two steps: request a
 * verification code for the new number, then submit number and code. Each button press shows a
 * progress dialog, and the network request starts only from that dialog's onShow callback; the
 * request's callbacks dismiss the dialog and report the outcome with a toast. A successful code
 * request starts a 60-second countdown that disables the code button, and a successful rebind
 * closes the activity. onDestroy cancels the countdown so its ticks stop updating views after the
 * screen is gone.
 */
package com.cyvivex.yifangdong.ui.auth;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.cyvivex.yifangdong.R;
import com.cyvivex.yifangdong.bean.BaseResponse;
import com.cyvivex.yifangdong.bean.ErrorResponse;
import com.cyvivex.yifangdong.common.DataCenter;
import com.cyvivex.yifangdong.network.HttpClient;
import com.cyvivex.yifangdong.network.MyResponseHandler;
import com.cyvivex.yifangdong.util.Trace;
import com.cyvivex.yifangdong.util.Util;

import java.io.IOException;

import org.apache.http.Header;

public class ChangePhoneBindActivity extends Activity implements View.OnClickListener{

	private ImageButton left_ibtn;
	private Button right_btn;
	private ImageView close;
	private EditText phoneEdit;
	private Button getAuthCode;
	private EditText authCode;
	private Button next_btn;
	private SweetAlertDialog pDialog;
	/**
	 * Set only after a code request succeeds; null until then, which is why onDestroy checks it.
	 */
	private CountDownTimer timer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_phone_bind);
		 // initTitle must run before init, because init attaches the click listener to left_ibtn,
		 // which initTitle looks up.
		 initTitle();
		init();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (timer != null) {
			timer.cancel();
		}
	}
	
	/**
	 * 初始化标题栏
	 */
	private void initTitle(){
		left_ibtn = (ImageButton) findViewById( R.id.left_ibtn );
		right_btn = (Button)findViewById( R.id.right_btn );
		ImageButton right_ibtn = (ImageButton)findViewById( R.id.right_ibtn );
		TextView center_txt_title = (TextView) findViewById( R.id.center_txt_title );
		// Both right-side title buttons are hidden; this screen uses only the back button.
		right_btn.setVisibility( View.GONE );
		right_ibtn.setVisibility( View.GONE );
		center_txt_title.setText( "修改绑定手机" );
	}
	
	private void init(){
		close = (ImageView) findViewById(R.id.close);
		phoneEdit = (EditText) findViewById(R.id.phone_edit);
		getAuthCode = (Button) findViewById(R.id.get_auth_code);
		authCode = (EditText) findViewById(R.id.auth_code);
		next_btn = (Button) findViewById(R.id.next_btn);
		
		left_ibtn.setOnClickListener( this );
		close.setOnClickListener(this);
		getAuthCode.setOnClickListener(this);
		next_btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The back button and the close icon both just finish the screen without sending anything.
		case R.id.left_ibtn:
			this.finish();
			break;
		case R.id.close:
			this.finish();
			break;
		case R.id.get_auth_code:
			// The request starts in onShow, so it fires only after the dialog is visible. Each
			// click replaces pDialog, and each request's callbacks dismiss the dialog shown for it.
			pDialog = new SweetAlertDialog(ChangePhoneBindActivity.this, SweetAlertDialog.PROGRESS_TYPE);
			pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
			pDialog.setTitleText("加载中...");
			pDialog.setCancelable(true);
			pDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			    @Override
			    public void onShow(DialogInterface dialogInterface) {
			    	dogetver();
			    }
			});
			pDialog.show();
			break;
		case R.id.next_btn:
			// Only emptiness is checked here; the number's format and the code are left for the
			// server to judge. The break inside the if leaves the switch, so no dialog or request
			// is made.
			if(TextUtils.isEmpty(phoneEdit.getText().toString())){
    			Util.showToast("请输入手机号码");
    			break;
    		}
			if(TextUtils.isEmpty(authCode.getText().toString())){
    			Util.showToast("请输入验证码");
    			break;
    		}
			pDialog = new SweetAlertDialog(ChangePhoneBindActivity.this, SweetAlertDialog.PROGRESS_TYPE);
			pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
			pDialog.setTitleText("加载中...");
			pDialog.setCancelable(true);
			pDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			    @Override
			    public void onShow(DialogInterface dialogInterface) {
			    	donext();
			    }
			});
			pDialog.show();
			break;
		default:
			break;
		}
	}
	
	/**
     * 获取验证码
     */
    private void dogetver(){
    	final SweetAlertDialog dialog = pDialog;
    	String phonenum = phoneEdit.getText().toString();
    	RequestParams params = new RequestParams();
    	// isExist "false" is sent with the number; a number already bound to an account comes back
    	// as the USER_EXISTED fault handled below.
    	params.put("mobile", phonenum);
    	params.put("isExist", "false");
		HttpClient.getInstance().post("services/util/utilsvr/genValidationKey",
				params,
				new MyResponseHandler(BaseResponse.class) {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// getDataSuccess and response are MyResponseHandler fields and are read
						// only after super.onSuccess has run.
						super.onSuccess(statusCode, headers, responseBody);
						dialog.dismissWithAnimation();
						if(getDataSuccess){
							if(response.mResult.result){
								Util.showToast("消息发送成功");
								// Counts 60 seconds in 1-second ticks; the label shows whole
								// seconds left by integer division, e.g. 59400 ms left shows
								// "59秒", and the button stays disabled until onFinish restores its
								// text, colour and enabled state.
								timer = new CountDownTimer(60000, 1000) {
									 
					                public void onTick(long millisUntilFinished) {
					                	getAuthCode.setTextColor(getResources().getColor(R.color.gray_btn_bg_color));
					                	getAuthCode.setText(millisUntilFinished / 1000+"秒");
					                	getAuthCode.setEnabled(false);
					                }
					               
					                public void onFinish() {
					                	getAuthCode.setTextColor(getResources().getColor(R.color.app_orange_text));
					                	getAuthCode.setText("获取验证码");
					                	getAuthCode.setEnabled(true);
					                }
					             }.start();
							}else{
								Util.showToast("消息发送失败");
							}
						}else{
							// When the server reports failure, the raw body is parsed as an error;
							// an empty body returns silently, the dialog having already been
							// dismissed.
							String result = new String(responseBody);
							if (TextUtils.isEmpty(result)){
								
								return;
							}
							ErrorResponse errorResponse = Util.getErrorResponse(result);
							// A body that is not a usable fault, or one without a code, gets a
							// generic message instead of a server message.
							if (errorResponse == null || errorResponse.Fault == null || errorResponse.Fault.Code == null){
								Util.showToast("无法绑定其他手机");
								return;
							}
		                    if(errorResponse.Fault.Code.equals("USER_EXISTED")){
		                    	Util.showToast("此号码已经被绑定，请换个号码试试！");
		                    }else{
		                    	Util.showToast(errorResponse.Fault.ErrorMsg);
		                    }
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						dialog.dismissWithAnimation();
						Util.showToast("服务器暂不可用，请稍后重试");
					}
				});
    
    }
    /**
     * 下一步
     */
    private void donext(){
    	final SweetAlertDialog dialog = pDialog;
    	String phonenum = phoneEdit.getText().toString();
    	String vercodenum = authCode.getText().toString();
    	RequestParams params = new RequestParams();
    	params.put("mobile", phonenum);
    	// The user id comes from the signed-in user kept in DataCenter.
    	params.put("userId", DataCenter.getInstance().getUserInfo().id + "");
    	params.put("key", vercodenum);
    	HttpClient.getInstance().post("services/usr/usersvr/update2mobile",
				params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// The body is logged before the dialog is dismissed; an empty body then
						// returns with no message to the user.
						String result = new String(responseBody);
						Trace.e(result);
						dialog.dismissWithAnimation();
						if (TextUtils.isEmpty(result)){
				            return;
				        }
						// The mapper tolerates unknown fields and unquoted field names; a body
						// that still fails to parse leaves response null.
						ObjectMapper mapper = new ObjectMapper();
						mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
						mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
						BaseResponse response = null;
						try {
							response = mapper.readValue(result, BaseResponse.class);
						} catch (IOException e) {
							e.printStackTrace();
						}
						// Anything short of an explicit true result, including a parse failure or
						// a missing mResult, is reported as a wrong verification code.
						if(response != null && response.mResult != null && response.mResult.result){
							Util.showToast("修改绑定手机号码成功");
							// Finishing only on success keeps the entered number and code on
							// screen so the user can retry.
							ChangePhoneBindActivity.this.finish();
						}else{
							Util.showToast("验证码输入错误");
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						// Any transport or HTTP failure dismisses the dialog and shows a generic
						// server-unavailable message; the screen stays open.
						dialog.dismissWithAnimation();
						Util.showToast("服务器暂不可用，请稍后重试");
					}
				});
    }
    @Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Every touch is first handed to HideKeyword with the focused view and the input method
		// manager, then dispatched normally, and the result of normal dispatch is returned.
		HideKeyword hide = new HideKeyword(ev,getCurrentFocus(),im);
		hide.hide();	
		return super.dispatchTouchEvent(ev);
	}
}
