/*
 * Login screen. A button tap reads the two fields and, when both are filled, shows a progress
 * dialog whose onShow callback sends the login form through the shared HttpClient. The reply
 * handler closes the dialog and then either stores the user and finishes, or shows the server's
 * error message. Other buttons open the register and forgot-password screens, and every touch
 * first goes through HideKeyword.
 */
package com.cyvivex.yifangdong.ui.auth;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.cyvivex.yifangdong.R;
import com.cyvivex.yifangdong.bean.ErrorResponse;
import com.cyvivex.yifangdong.bean.UserLoginResponse;
import com.cyvivex.yifangdong.common.DataCenter;
import com.cyvivex.yifangdong.event.UserLoginSuccessEvent;
import com.cyvivex.yifangdong.network.HttpClient;
import com.cyvivex.yifangdong.util.PreferenceUtil;
import com.cyvivex.yifangdong.util.Trace;
import com.cyvivex.yifangdong.util.Util;

import de.greenrobot.event.EventBus;

import java.io.IOException;

import org.apache.http.Header;

/**
 * 登录. Logs in with mobile and password; on success keeps the user in DataCenter, saves uname and
 * upwd, posts UserLoginSuccessEvent and closes.
 */
public class LoginActivity extends Activity {
	/**
	 * Created anew for each attempt and dismissed in both response callbacks.
	 */
	private SweetAlertDialog pDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		init();
	}

	private void init() {
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doLogin();
			}
		});

		// 忘记密码
		findViewById(R.id.lostpwd).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, ForgetPwdStep1Activity.class));
			}
		});

		// 注册
		findViewById(R.id.reg_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, RegActivity.class));
			}
		});
	}

	/**
	 * Reads the fields on each tap. Empty input stops here with a toast, before any dialog or
	 * request.
	 */
	private void doLogin() {
		EditText phone = (EditText) findViewById(R.id.phone_edit);
		EditText pwd = (EditText) findViewById(R.id.pwdedit);
		final String mobile = phone.getText().toString();
		final String password = pwd.getText().toString();

		if (TextUtils.isEmpty(mobile)) {
			Util.showToast("请输入手机号码");
			return;
		}
		if (TextUtils.isEmpty(password)) {
			Util.showToast("密码不能为空");
			return;
		}

		pDialog = new SweetAlertDialog(this);
		// The request starts only once the dialog is showing, so the callbacks always have a shown
		// dialog to dismiss.
		Util.showAlertDialog(pDialog, new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				login(mobile, password);
			}
		});
	}

	private void login(final String mobile, final String password) {
		RequestParams params = new RequestParams();
		params.put("mobile", mobile);
		params.put("password", password);
		// Sends mobile and password as form parameters to a path under HttpClient's base URL.
		HttpClient.getInstance().post("services/auth/authsvr/login", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// Decoded with the platform default charset.
				String result = new String(responseBody);
				Trace.e(result);
				// Dismissed before parsing, so every success path closes the dialog, including an
				// empty body.
				pDialog.dismissWithAnimation();
				// An empty body does nothing more: no toast, and the screen stays open.
				if (!TextUtils.isEmpty(result)) {
					ObjectMapper mapper = new ObjectMapper();
					// 忽略json中未定义的属性
					mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
					// 允许不带引号的字段名
					mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);

					// Stays null when parsing fails, which sends control to the error branch.
					UserLoginResponse response = null;
					try {
						response = mapper.readValue(result, UserLoginResponse.class);
					} catch (IOException e) {
						e.printStackTrace();
					}

					// Success is decided by the presence of a user object, not by the HTTP status.
					if (response != null && response.user != null) {
						// 保存登录用户
						DataCenter.getInstance().setUserInfo(response.user);
						DataCenter.getInstance().syncUserInfo();

						// 记录用户名和密码
						PreferenceUtil.commitString("uname", mobile);
						// The saved values are stored under the keys uname and upwd through
						// PreferenceUtil.
						PreferenceUtil.commitString("upwd", password);

						// Lets other screens that subscribe to UserLoginSuccessEvent react before
						// this one closes.
						EventBus.getDefault().post(new UserLoginSuccessEvent());
						Util.showToast("登录成功");
						finish();
					} else {
						// 解析错误信息
						ErrorResponse errorResponse = Util.getErrorResponse(result);
						// The server's ErrorMsg is shown only when Fault.Code is present;
						// otherwise a generic failure toast is shown.
						if (errorResponse != null && errorResponse.Fault != null && errorResponse.Fault.Code != null) {
							Util.showToast(errorResponse.Fault.ErrorMsg);
						} else {
							Util.showToast("登录失败");
						}
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				pDialog.dismissWithAnimation();
				// The same message is shown whatever the status code.
				Util.showToast("服务器暂不可用，请稍后重试");
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		HideKeyword hide = new HideKeyword(ev, getCurrentFocus(), imm);
		hide.hide();
		// The keyboard check runs before normal dispatch, and the event is still passed on, so
		// views receive every touch.
		return super.dispatchTouchEvent(ev);
	}
}
