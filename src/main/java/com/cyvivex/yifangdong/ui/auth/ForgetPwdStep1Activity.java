/*
 * Runs the first step of password recovery. The user enters a phone number, asks the server to
 * send a verification code, and then submits that code for checking. Each button builds a fresh
 * progress dialog in the shared field, and its show listener starts the matching request. Each
 * request keeps its own reference to that dialog so it can dismiss it. A successful send starts a
 * one-minute countdown on the send button, which onDestroy cancels. A confirmed code opens
 * ForgetPwdStep2Activity with the number and code as extras, then closes this screen.
 */
package com.cyvivex.yifangdong.ui.auth;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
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
import com.cyvivex.yifangdong.network.MyResponseHandler;
import com.cyvivex.yifangdong.util.Trace;
import com.cyvivex.yifangdong.util.Util;

import java.io.IOException;

import org.apache.http.Header;

public class ForgetPwdStep1Activity extends Activity {
    /**
     * Holds the latest progress dialog. Both buttons overwrite it, so each request copies it into
     * a local before sending.
     */
    private SweetAlertDialog pDialog;
    /**
     * Countdown for the send button. It is created only after a code is sent successfully and
     * stays null until then.
     */
    private CountDownTimer timer;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_pwd_step1);
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops pending ticks from touching the button after the activity is gone. The
        // null check covers a screen closed before any code was sent.
        if (timer != null) {
            timer.cancel();
        }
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

        final EditText phone = (EditText) findViewById(R.id.phone_edit);
        phone.setInputType(InputType.TYPE_CLASS_NUMBER);
        //获取验证码
        final Button getverkey = (Button) findViewById(R.id.getverkey);
        getverkey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The send request starts only from the show listener, once this dialog is
                // visible.
                pDialog = new SweetAlertDialog(ForgetPwdStep1Activity.this, SweetAlertDialog.PROGRESS_TYPE);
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
            }
        });

        final EditText vercode = (EditText) findViewById(R.id.pwdedit);
        vercode.setInputType(InputType.TYPE_CLASS_NUMBER);

        Button next = (Button) findViewById(R.id.next_btn);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields must be non-empty before any dialog or request is made. The phone is
                // checked first, so when both are empty only the phone prompt appears.
                if (TextUtils.isEmpty(phone.getText().toString())) {
                    Util.showToast("请输入手机号码");
                    return;
                }
                if (TextUtils.isEmpty(vercode.getText().toString())) {
                    Util.showToast("请输入验证码");
                    return;
                }
                pDialog = new SweetAlertDialog(ForgetPwdStep1Activity.this, SweetAlertDialog.PROGRESS_TYPE);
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
            }
        });
    }

    private void dogetver() {
        // Capturing the dialog now makes the callbacks dismiss this request's dialog, even if a
        // later click has replaced pDialog.
        final SweetAlertDialog dialog = pDialog;
        final EditText phone = (EditText) findViewById(R.id.phone_edit);
        phone.setInputType(InputType.TYPE_CLASS_NUMBER);
        //获取验证码
        final Button getverkey = (Button) findViewById(R.id.getverkey);
        String phonenum = phone.getText().toString();
        RequestParams params = new RequestParams();
        // The number goes out exactly as typed, with isExist fixed to the text "true".
        params.put("mobile",phonenum);
        params.put("isExist", "true");
        HttpClient.getInstance().post("services/util/utilsvr/genValidationKey",
                params, new MyResponseHandler(BaseResponse.class) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        // The parent handler runs first. The getDataSuccess flag and response
                        // object read below are inherited from MyResponseHandler.
                        super.onSuccess( statusCode, headers, responseBody);
                        dialog.dismissWithAnimation();
                        if (getDataSuccess) {
                            BaseResponse res = response;
                            if (res.mResult.result) {
                                Toast.makeText(YiFangdongApp.getInstance(), "消息发送成功", Toast.LENGTH_SHORT).show();
                                // Runs 60000 ms with a tick every 1000 ms. Each tick shows whole
                                // seconds left by integer division, so 59400 ms shows 59. The
                                // button stays disabled until onFinish restores its colour, label
                                // and enabled state.
                                timer = new CountDownTimer(1 * 60 * 1000, 1000) {
                                    @Override
                                    public void onTick(long l) {
                                        getverkey.setTextColor(ForgetPwdStep1Activity.this.getResources().getColor(R.color.gray_btn_bg_color));
                                        getverkey.setText((l / 1000) + "秒");
                                        getverkey.setEnabled(false);
                                    }

                                    @Override
                                    public void onFinish() {
                                        getverkey.setTextColor(ForgetPwdStep1Activity.this.getResources().getColor(R.color.app_orange_text));
                                        getverkey.setText("获取验证码");
                                        getverkey.setEnabled(true);

                                    }
                                }.start();
                            } else {
                                Toast.makeText(YiFangdongApp.getInstance(), "失败", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // When the parent handler reports no usable data, the raw body is read
                            // as an error fault. Only MOBILE_NOT_EXISTED shows the server's
                            // message. An empty body, a missing fault, or any other code all show
                            // the same register prompt.
                            String result = new String(responseBody);
                            if (!TextUtils.isEmpty(result)) {
                                ErrorResponse errorResponse = Util.getErrorResponse(result);
                                if (errorResponse == null || errorResponse.Fault == null || errorResponse.Fault.Code == null) {
                                    Util.showToast( "请您先去注册！");
                                } else {
                                    if (errorResponse.Fault.Code.equals("MOBILE_NOT_EXISTED")) {
                                        Util.showToast( errorResponse.Fault.ErrorMsg);
                                    } else {
                                        Util.showToast( "请您先去注册！");
                                    }
                                }
                            } else {
                                Util.showToast( "请您先去注册！");
                            }
                        }
                    }
                    // On a transport or non-2xx failure the countdown never starts, so the send
                    // button stays usable for another try.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // called when the request fails
                        dialog.dismissWithAnimation();
                        Toast.makeText(YiFangdongApp.getInstance(), "服务器暂不可用，请稍后重试", Toast.LENGTH_SHORT).show();
                    }
                });

    }

    private void donext() {
        // The dialog and the entered values are captured as finals, so the callbacks and the next
        // screen get what was submitted rather than later edits.
        final SweetAlertDialog dialog = pDialog;
        final EditText phone = (EditText) findViewById(R.id.phone_edit);
        final EditText vercode = (EditText) findViewById(R.id.pwdedit);
        final String phonenum = phone.getText().toString();
        final String vercodenum = vercode.getText().toString();
        //验证验证码
        RequestParams params = new RequestParams();
        params.put("mobile", phonenum);
        params.put("key", vercodenum);
        HttpClient.getInstance().post("services/util/utilsvr/validateKey", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // called when response HTTP status is "200 OK"
                String result = new String(responseBody);
                Trace.e(result);
                dialog.dismissWithAnimation();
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

                    // A parse failure, a missing result, or a false flag all count as a wrong
                    // code. An empty body only dismisses the dialog.
                    if (mListResponse == null || mListResponse.mResult == null || !mListResponse.mResult.result) {
                        Util.showToast( "验证码输入错误");
                    } else {
                        Util.showToast( "验证码输入正确");
                        // The number and code are passed on because step two sends them with the
                        // new password. Finishing here keeps back navigation from returning to
                        // this step.
                        Intent intent = new Intent(ForgetPwdStep1Activity.this, ForgetPwdStep2Activity.class);
                        intent.putExtra("mobile", phonenum);
                        intent.putExtra("key", vercodenum);
                        startActivity(intent);
                        finish();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // called when the request fails
                dialog.dismissWithAnimation();
                Toast.makeText(YiFangdongApp.getInstance(), "服务器暂不可用，请稍后重试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Each touch goes to HideKeyword with the focused view and the input method manager, and
        // normal dispatch still follows.
        HideKeyword hide = new HideKeyword(ev, getCurrentFocus(), imm);
        hide.hide();
        return super.dispatchTouchEvent(ev);
    }
}
