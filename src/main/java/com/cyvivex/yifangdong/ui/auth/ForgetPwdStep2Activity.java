/*
 * Completes password recovery. It takes the phone number and verification code passed from the
 * first step and checks that the two new-password entries are filled and equal. It then shows a
 * progress dialog whose show listener posts the reset request. The handler dismisses the dialog
 * and closes the screen when the response's result flag is true. Otherwise it shows the server's
 * error message or a generic failure text.
 */
package com.cyvivex.yifangdong.ui.auth;

import android.app.Activity;
import android.content.DialogInterface;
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
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.cyvivex.yifangdong.R;
import com.cyvivex.yifangdong.YiFangdongApp;
import com.cyvivex.yifangdong.bean.BaseResponse;
import com.cyvivex.yifangdong.bean.ErrorResponse;
import com.cyvivex.yifangdong.network.HttpClient;
import com.cyvivex.yifangdong.util.Trace;
import com.cyvivex.yifangdong.util.Util;

import java.io.IOException;

import org.apache.http.Header;

public class ForgetPwdStep2Activity extends Activity {
    private SweetAlertDialog pDialog;
    /**
     * Phone number and code from the launching intent, sent unchanged with the new password. Both
     * stay null when the intent carried no extras.
     */
    private String mobile;
    private String key;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pwd_step2);

        Bundle b = getIntent().getExtras();
        if (b != null) {
            mobile = b.getString("mobile");
            key = b.getString("key");
        }

        init();
    }

    private void init() {
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Button next = (Button) findViewById(R.id.next_btn);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                donext();
            }
        });
    }

    /**
     * Returns after the first failing check with a toast. For example, "abc" and "abc " differ by
     * the trailing space and stop at the match check.
     */
    private void donext() {
        EditText upwd1 = (EditText) findViewById(R.id.pwdedit);
        EditText upwd2 = (EditText) findViewById(R.id.pwd2edit);
        String pwd1 = upwd1.getText().toString();
        String pwd2 = upwd2.getText().toString();

        if (TextUtils.isEmpty(pwd1) || TextUtils.isEmpty(pwd2)) {
            Util.showToast("密码不能为空");
            return;
        }

        if (!pwd1.equals(pwd2)) {
            Util.showToast("两次密码输入不一致");
            return;
        }

        // Starting the request from the show listener ties it to a visible dialog, which both
        // callbacks dismiss.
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
     * Only the first entry is sent; the second served only for the match in donext. Both are read
     * again from the fields at the moment the dialog appears.
     */
    private void next() {
        EditText upwd1 = (EditText) findViewById(R.id.pwdedit);
        EditText upwd2 = (EditText) findViewById(R.id.pwd2edit);
        String pwd1 = upwd1.getText().toString();
        String pwd2 = upwd2.getText().toString();
        RequestParams params = new RequestParams();
        params.put("mobile", mobile);
        params.put("key", key);
        params.put("password", pwd1);
        HttpClient.getInstance().post("services/util/utilsvr/resetPwdByKey", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // called when response HTTP status is "200 OK"
                String result = new String(responseBody);
                Trace.e(result);
                pDialog.dismissWithAnimation();
                if (!TextUtils.isEmpty(result)) {
                    ObjectMapper jsonMapper = new ObjectMapper();
                    jsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                    jsonMapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
                    BaseResponse mListResponse = null;
                    try {
                        mListResponse = jsonMapper.readValue(result, BaseResponse.class);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Counts as failure when parsing threw, the result wrapper is missing, or its
                    // flag is false. The inner empty check always passes here because the outer
                    // one already required a body. A fault code then selects the server's
                    // ErrorMsg; otherwise a generic message appears.
                    if (mListResponse == null || mListResponse.mResult == null || !mListResponse.mResult.result) {
                        if (!TextUtils.isEmpty(result)) {
                            ErrorResponse errorResponse = Util.getErrorResponse(result);
                            if (errorResponse == null || errorResponse.Fault == null || errorResponse.Fault.Code == null) {
                                Util.showToast("密码更改失败");
                            } else {
                                Util.showToast(errorResponse.Fault.ErrorMsg);
                            }
                        }
                    } else {
                        // success
                        Util.showToast("密码设置成功");
                        finish();
                    }
                }
            }

            // A transport or non-2xx failure keeps the screen open, so the user can retry with the
            // same entries.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // called when the request fails
                pDialog.dismissWithAnimation();
                Toast.makeText(YiFangdongApp.getInstance(), "服务器暂不可用，请稍后重试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Each touch goes to HideKeyword with the focused view and the input method manager before
        // normal dispatch.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        HideKeyword hide = new HideKeyword(ev, getCurrentFocus(), imm);
        hide.hide();
        return super.dispatchTouchEvent(ev);
    }
}
