/*
 * Second registration screen. It takes the mobile number passed from the previous step, collects a
 * user name and a password typed twice, checks them locally, then posts a JSON registration
 * request. donext validates and shows a progress dialog whose show listener calls next, which
 * builds and sends the request. On success next opens LoginActivity and finishes this screen;
 * server errors show the parsed Fault message when there is one.
 */
package com.cyvivex.yifangdong.ui.auth;

import com.cyvivex.yifangdong.bean.Urls;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.cyvivex.yifangdong.R;
import com.cyvivex.yifangdong.YiFangdongApp;
import com.cyvivex.yifangdong.bean.ErrorResponse;
import com.cyvivex.yifangdong.bean.RegistResponse;
import com.cyvivex.yifangdong.bean.UserLoginResponse;
import com.cyvivex.yifangdong.bean.data.UserInfo;
import com.cyvivex.yifangdong.util.Trace;
import com.cyvivex.yifangdong.util.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;

public class Reg2Activity extends Activity {
	
	/**
	 * Copied from the "mobile" extra in onCreate. It stays null when the intent has no extras.
	 */
	private String mobile;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reg2);
		
        Bundle b = this.getIntent().getExtras();  
        if( b != null ){
        	mobile = b.getString("mobile");
        }
        
		init();
	}
	
	private void init(){
        findViewById(R.id.btn_back).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        finish();
                    }

                });
        findViewById(R.id.close).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        finish();
                    }

                });
        
		Button next = (Button) findViewById(R.id.next_btn);
		
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				donext();
			}

		});		
	}
	
	private void donext(){
		EditText uname = (EditText) findViewById(R.id.nameedit);
		EditText upwd1 = (EditText) findViewById(R.id.pwdedit);
		EditText upwd2 = (EditText) findViewById(R.id.pwd2edit);
		
		String name = uname.getText().toString();
		String pwd1 = upwd1.getText().toString();
		String pwd2 = upwd2.getText().toString();
		
		// Checks run in order and stop at the first failure: name, both passwords present,
		// equality, then length 6 to 20 inclusive. For example, "abc" typed twice passes equality,
		// but 3 < 6 gives the length toast. A 20-character password passes and a 21-character one
		// fails. Only pwd1's length is checked, since equality has already been established.
		if( TextUtils.isEmpty(name) ){
			Util.showToast("用户名不能为空");
			return;
		}else if( TextUtils.isEmpty(pwd1) || TextUtils.isEmpty(pwd2) ){
			Util.showToast("密码不能为空");
			return;
		}else if( !pwd1.equals(pwd2) ){
			Util.showToast("两次密码输入不一致");
			return;
		}else if( pwd1.length() < 6 || pwd1.length() > 20 ){
			Util.showToast("密码长度不正确，请输入6-20位密码");
			return;
		}
		
        // next runs from onShow, so the spinner is visible and pDialog is assigned before either
        // callback tries to dismiss it.
        pDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        pDialog.setTitleText("加载中...");
        pDialog.setCancelable(true);
        pDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
            	next();
            }
        });
        pDialog.show();
		
	}

    /**
     * Created in donext and dismissed by both callbacks of the registration request.
     */
    private SweetAlertDialog pDialog;
	
    private void next(){
        // Reads the fields donext validated again, instead of receiving the values as arguments.
        EditText uname = (EditText) findViewById(R.id.nameedit);
        EditText upwd1 = (EditText) findViewById(R.id.pwdedit);
        EditText upwd2 = (EditText) findViewById(R.id.pwd2edit);
        
        String name = uname.getText().toString();
        String pwd1 = upwd1.getText().toString();
        String pwd2 = upwd2.getText().toString();
        
        // The request body is a UserLoginResponse whose user carries the name, mobile and
        // password, written with a default ObjectMapper.
        final ObjectMapper objectMapper = new ObjectMapper();
        final UserLoginResponse resp = new UserLoginResponse();
        resp.user = new UserInfo();
        resp.user.name = name;
        resp.user.mobile = mobile;
        resp.user.password = pwd1;
        
        String json = "";
		try {
			json = objectMapper.writeValueAsString(resp);
		} catch (JsonProcessingException e2) {
			e2.printStackTrace();
		}
        
		StringEntity entity = null;
		try {
			entity = new StringEntity(json, "UTF-8");
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
		}
		
        // The full URL is built here and sent through RegHttpClient as application/json, with a
        // null context.
        RegHttpClient.getInstance().post(null,
                Urls.BASE_URL + "/app/services/auth/authsvr/registerUser", entity,
                "application/json", new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                        String result = new String(arg2);
                        Trace.e(result);

                        pDialog.dismissWithAnimation();

                        if (!TextUtils.isEmpty(result)) {

                            ObjectMapper mapper = new ObjectMapper();
                            // 忽略json中未定义的属性
                            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                            // 允许不带引号的字段名
                            mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);

                            RegistResponse response = null;
                            try {
                                // A parse failure leaves response null, which leads to the error
                                // branch.
                                response = mapper.readValue(result, RegistResponse.class);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // Success is judged only by a non-null user in the reply. The login
                            // screen is opened and this screen finishes.
                            if (response != null && response.user != null) {
                                Util.showToast("注册成功");

                                Intent intent = new Intent(Reg2Activity.this, LoginActivity.class);
                                startActivity(intent);
                                finish();
                            } else {
                                // 解析错误信息
                                ErrorResponse errorResponse = Util.getErrorResponse(result);
                                // A non-null Fault.Code is required, but the text shown is
                                // Fault.ErrorMsg. Anything else gives the generic "注册失败" toast.
                                if (errorResponse != null
                                        && errorResponse.Fault != null
                                        && errorResponse.Fault.Code != null) {
                                    Util.showToast(errorResponse.Fault.ErrorMsg);
                                } else {
                                    Util.showToast("注册失败");
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(int arg0, Header[] arg1, byte[] arg2,
                            Throwable arg3) {
                        pDialog.dismissWithAnimation();

                        // The toast uses the application instance as its context.
                        Toast.makeText(YiFangdongApp.getInstance(),
                                "服务器暂不可用，请稍后重试", Toast.LENGTH_SHORT).show();
                    }
                });
    }
	
    /**
     * Runs on every touch before normal dispatch. HideKeyword receives the event, the focused view
     * and the input manager, and the event is always passed on afterwards.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        HideKeyword hide = new HideKeyword(ev, this.getCurrentFocus(), im);
        hide.hide();
        return super.dispatchTouchEvent(ev);
    }
	
}
