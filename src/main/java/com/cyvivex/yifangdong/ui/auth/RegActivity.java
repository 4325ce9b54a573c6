/*
 * Runs the first step of phone registration: the user asks for an SMS verification code, enters
 * it, and the code is checked by the server before moving on. Each button press shows a progress
 * dialog, and the network call starts from that dialog's onShow listener. The dogetver and donext
 * methods read the shared pDialog field once, when the call starts, and dismiss that dialog in
 * their callbacks. A successful code request starts a 60-second CountDownTimer that locks the
 * request button. A successful validation opens Reg2Activity with the number and closes this
 * screen.
 */
package com.cyvivex.yifangdong.ui.auth;

import com.cyvivex.yifangdong.bean.Urls;
import android.app.Activity;
import android.content.Context;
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
import com.cyvivex.yifangdong.network.MyResponseHandler;
import com.cyvivex.yifangdong.util.Trace;
import com.cyvivex.yifangdong.util.Util;

import java.io.IOException;

import org.apache.http.Header;

public class RegActivity extends Activity {

    /**
     * Set by each button click just before the dialog is shown; dogetver and donext copy it into a
     * local when they start.
     */
    private SweetAlertDialog pDialog;
    /**
     * Null until the first successful code request; each success replaces it with a new timer.
     */
    private CountDownTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg);
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer exists only after a successful code request; cancelling it stops onTick and
        // onFinish from updating the button after the activity is gone.
        if (timer != null) {
            timer.cancel();
        }
    }

    private void init() {
        // The back button and the close button both just finish the activity, with no result set.
        findViewById(R.id.btn_back).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

        findViewById(R.id.close).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

        final EditText phone = (EditText) findViewById(R.id.phone_edit);
        // Forces the numeric keyboard for the phone number.
        phone.setInputType(InputType.TYPE_CLASS_NUMBER);
        final Button getverkey = (Button) findViewById(R.id.getverkey);
        getverkey.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // pDialog is a single field that is replaced on every click. Each request's
                // callbacks dismiss the dialog that was shown for it.
                pDialog = new SweetAlertDialog(RegActivity.this,
                        SweetAlertDialog.PROGRESS_TYPE);
                pDialog.getProgressHelper().setBarColor(
                        Color.parseColor("#A5DC86"));
                pDialog.setTitleText("加载中...");
                pDialog.setCancelable(true);
                // The request is started only after the dialog is on screen. The dialog is
                // cancellable, but cancelling it does not stop the request, and the callbacks
                // still dismiss it.
                pDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialog) {
                        dogetver();
                    }
                });
                pDialog.show();
            }
        });

        final EditText vercode = (EditText) findViewById(R.id.pwdedit);
        vercode.setInputType(InputType.TYPE_CLASS_NUMBER);
        final Button next = (Button) findViewById(R.id.next_btn);
        next.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Checks run in order: an empty phone number is reported first, then an empty
                // code. A request is sent only when both are non-empty, and whitespace alone
                // counts as non-empty.
                if (TextUtils.isEmpty(phone.getText().toString())) {
                    Util.showToast("请输入手机号码");
                } else {
                    if (TextUtils.isEmpty(vercode.getText().toString())) {
                        Util.showToast("请输入验证码");
                    } else {
                        pDialog = new SweetAlertDialog(RegActivity.this,
                                SweetAlertDialog.PROGRESS_TYPE);
                        pDialog.getProgressHelper().setBarColor(
                                Color.parseColor("#A5DC86"));
                        pDialog.setTitleText("加载中...");
                        pDialog.setCancelable(true);
                        pDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                            @Override
                            public void onShow(DialogInterface dialog) {
                                donext();
                            }
                        });
                        pDialog.show();
                    }
                }
            }
        });
    }

    private void dogetver() {
        // Captured now so this request's callbacks dismiss the dialog that started it, even if a
        // later click replaces pDialog.
        final SweetAlertDialog dialog = pDialog;
        EditText phone = (EditText) findViewById(R.id.phone_edit);
        final Button getverkey = (Button) findViewById(R.id.getverkey);
        String phonenum = phone.getText().toString();
        RequestParams params = new RequestParams();
        // The number is sent as typed, with no format check, together with isExist as the literal
        // string "false".
        params.put("mobile", phonenum);
        params.put("isExist", "false");

        // getInstance builds a new AsyncHttpClient on every call, so no client state carries over
        // between requests.
        RegHttpClient
                .getInstance()
                .post(Urls.BASE_URL + "/yifangdong/services/util/utilsvr/genValidationKey",
                        params, new MyResponseHandler(BaseResponse.class) {
                            @Override
                            public void onSuccess(int statusCode,
                                                  Header[] headers, byte[] responseBody) {
                                // getDataSuccess and response are not declared here and come from
                                // MyResponseHandler, which was built with BaseResponse.class;
                                // super.onSuccess runs before they are read.
                                super.onSuccess(statusCode, headers,
                                        responseBody);
                                dialog.dismissWithAnimation();

                                if (getDataSuccess) {
                                    BaseResponse res = response;
                                    if (res.mResult.result) {
                                        Toast.makeText(
                                                YiFangdongApp.getInstance(),
                                                "消息发送成功", Toast.LENGTH_SHORT)
                                                .show();

                                        // Disable the button for 60 seconds, showing the remaining time
                                        timer = new CountDownTimer(
                                                60000, 1000) {

                                            // millisUntilFinished / 1000 is integer division, so
                                            // 59,400 ms left shows "59秒". Each tick greys the text
                                            // and keeps the button disabled.
                                            @Override
                                            public void onTick(
                                                    long millisUntilFinished) {
                                                getverkey.setTextColor(getResources().getColor(R.color.gray_btn_bg_color));
                                                getverkey.setText(millisUntilFinished
                                                        / 1000 + "秒");
                                                getverkey.setEnabled(false);
                                            }

                                            @Override
                                            public void onFinish() {
                                                // Restores the orange text, the original label and
                                                // the enabled state, so a new code can be requested.
                                                getverkey.setTextColor(getResources().getColor(R.color.app_orange_text));
                                                getverkey
                                                        .setText("获取验证码");
                                                getverkey.setEnabled(true);

                                            }
                                        };
                                        timer.start();
                                    } else {
                                        Toast.makeText(
                                                YiFangdongApp.getInstance(),
                                                "失败", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    // When the response did not parse as a success, the body is
                                    // decoded with the platform default charset and parsed as an
                                    // ErrorResponse. Only the fault code USER_EXISTED shows the
                                    // server's own ErrorMsg. Any other code, a failed parse or an
                                    // empty body shows the generic "try another number" toast.
                                    String result = new String(responseBody);
                                    if (!TextUtils.isEmpty(result)) {
                                        ErrorResponse errorResponse = Util
                                                .getErrorResponse(result);
                                        if (errorResponse != null
                                                && errorResponse.Fault != null
                                                && errorResponse.Fault.Code != null) {
                                            if (errorResponse.Fault.Code
                                                    .equals("USER_EXISTED")) {
                                                Util.showToast(errorResponse.Fault.ErrorMsg);
                                            }else {
                                                Util.showToast("亲！ 换个手机号试试...");
                                            }
                                        }else {
                                            Util.showToast("亲！ 换个手机号试试...");
                                        }
                                    } else {
                                        Util.showToast("亲！ 换个手机号试试...");
                                    }
                                }
                            }

                            @Override
                            public void onFailure(int statusCode,
                                                  Header[] headers, byte[] responseBody, Throwable error) {
                                // Covers transport errors and non-2xx statuses: the dialog is
                                // closed and a "server unavailable" toast is shown.
                                dialog.dismissWithAnimation();
                                Toast.makeText(YiFangdongApp.getInstance(),
                                        "服务器暂不可用，请稍后重试", Toast.LENGTH_SHORT)
                                        .show();
                            }
                        });
    }

    private void donext() {
        // Captured for the same reason as in dogetver.
        final SweetAlertDialog dialog = pDialog;
        EditText phone = (EditText) findViewById(R.id.phone_edit);
        EditText vercode = (EditText) findViewById(R.id.pwdedit);
        String phonenum = phone.getText().toString();
        String vercodenum = vercode.getText().toString();
        RequestParams params = new RequestParams();
        params.put("mobile", phonenum);
        params.put("key", vercodenum);

        RegHttpClient
                .getInstance()
                .post(Urls.BASE_URL + "/yifangdong/services/util/utilsvr/validateKey",
                        params, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode,
                                                  Header[] headers, byte[] responseBody) {
                                // The raw body is logged before anything else is done with it.
                                String result = new String(responseBody);
                                Trace.e(result);
                                // Dismissed before parsing, so every success path closes the
                                // dialog. An empty body shows no message at all.
                                dialog.dismissWithAnimation();
                                if (!TextUtils.isEmpty(result)) {
                                    // A fresh mapper is built for each response. It ignores
                                    // unknown JSON properties and accepts unquoted field names, so
                                    // extra or loosely formatted fields do not stop the parse.
                                    ObjectMapper mObjectMapper = new ObjectMapper();
                                    mObjectMapper.configure(
                                            DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
                                            false);
                                    mObjectMapper.configure(
                                            JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES,
                                            true);
                                    BaseResponse resp = null;
                                    // A parse failure only prints the stack trace and leaves resp
                                    // null, which leads to the "wrong code" toast below.
                                    try {
                                        resp = mObjectMapper.readValue(result,
                                                BaseResponse.class);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                    // Only an explicit true result moves on. The number captured
                                    // when the request was sent is passed as the "mobile" extra,
                                    // and finish() keeps this screen out of the back stack.
                                    if (resp != null && resp.mResult != null
                                            && resp.mResult.result) {
                                        Util.showToast("验证码输入正确");
                                        Intent toReg2 = new Intent(
                                                RegActivity.this, Reg2Activity.class);
                                        toReg2.putExtra("mobile", phonenum);
                                        RegActivity.this.startActivity(toReg2);
                                        RegActivity.this.finish();
                                    } else {
                                        Util.showToast("验证码输入错误");
                                    }
                                }
                            }

                            @Override
                            public void onFailure(int statusCode,
                                                  Header[] headers, byte[] responseBody, Throwable error) {
                                // Same handling as the failure path of the code request.
                                dialog.dismissWithAnimation();
                                Toast.makeText(YiFangdongApp.getInstance(),
                                        "服务器暂不可用，请稍后重试", Toast.LENGTH_SHORT)
                                        .show();
                            }
                        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Before any touch is delivered, the event, the focused view and the input method manager
        // go to HideKeyword, whose hide() runs first. The event is then dispatched normally.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        HideKeyword hide = new HideKeyword(ev, getCurrentFocus(), imm);
        hide.hide();
        return super.dispatchTouchEvent(ev);
    }
}
