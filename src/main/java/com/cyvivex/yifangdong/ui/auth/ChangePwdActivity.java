/*
 * Lets a signed-in user change their password. The button handler checks that the old password is
 * filled in and that the two new entries match. It then shows a progress dialog, and the dialog's
 * show listener sends the change request. The response handler dismisses that dialog, parses the
 * body, and either closes the screen or shows a message chosen from the server's error fault.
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
import com.cyvivex.yifangdong.common.DataCenter;
import com.cyvivex.yifangdong.network.HttpClient;
import com.cyvivex.yifangdong.util.Trace;
import com.cyvivex.yifangdong.util.Util;

import java.io.IOException;

import org.apache.http.Header;

public class ChangePwdActivity extends Activity {
    /**
     * Progress dialog for the running request. It is set in donext and dismissed by either network
     * callback.
     */
    private SweetAlertDialog pDialog;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pwd);
        init();
    }

    private void init() {
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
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
     * Returns after the first failing check with a toast, so no dialog or request is made. For
     * example, with the old password filled and new entries "abc" and "abd", it stops at the
     * mismatch check.
     */
    private void donext() {
        EditText uoldpwd = (EditText) findViewById(R.id.nameedit);
        EditText upwd1 = (EditText) findViewById(R.id.pwdedit);
        EditText upwd2 = (EditText) findViewById(R.id.pwd2edit);
        String oldpwd = uoldpwd.getText().toString();
        String pwd1 = upwd1.getText().toString();
        String pwd2 = upwd2.getText().toString();

        if (TextUtils.isEmpty(oldpwd)) {
            Util.showToast("原密码不能为空");
            return;
        }

        if (TextUtils.isEmpty(pwd1) || TextUtils.isEmpty(pwd2)) {
            Util.showToast("密码不能为空");
            return;
        }

        if (!pwd1.equals(pwd2)) {
            Util.showToast("两次密码输入不一致");
            return;
        }

        // The request starts from the show listener rather than here. It therefore goes out only
        // once the dialog is on screen, so the callbacks always have a shown dialog to dismiss.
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
     * Reads the fields again instead of taking values from donext, so the request carries whatever
     * they hold when the dialog appears.
     */
    private void next() {
        EditText uoldpwd = (EditText) findViewById(R.id.nameedit);
        EditText upwd1 = (EditText) findViewById(R.id.pwdedit);
        EditText upwd2 = (EditText) findViewById(R.id.pwd2edit);
        String oldpwd = uoldpwd.getText().toString();
        String pwd1 = upwd1.getText().toString();
        String pwd2 = upwd2.getText().toString();
        RequestParams params = new RequestParams();
        // Reading id directly requires DataCenter to already hold the user info. Concatenating the
        // empty string turns the id into text for the form parameter.
        params.put("userId", DataCenter.getInstance().getUserInfo().id + "");
        params.put("oldPassword", oldpwd);
        params.put("newPassword", pwd1);
        HttpClient.getInstance().post("services/usr/usersvr/updateByOldPassword", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // called when response HTTP status is "200 OK"
                String result = new String(responseBody);
                Trace.e(result);
                pDialog.dismissWithAnimation();
                // An empty body only dismisses the dialog and shows no message.
                if (!TextUtils.isEmpty(result)) {
                    ObjectMapper jsonMapper = new ObjectMapper();
                    // Unknown fields are ignored and unquoted field names are accepted, so extra
                    // or loosely formatted JSON still parses.
                    jsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                    jsonMapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
                    BaseResponse mListResponse = null;
                    try {
                        // A parse error is caught and leaves mListResponse null, which sends
                        // control into the failure branch below.
                        mListResponse = jsonMapper.readValue(result, BaseResponse.class);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Counts as failure when parsing failed, the result wrapper is absent, or its
                    // flag is false.
                    if (mListResponse == null || mListResponse.mResult == null || !mListResponse.mResult.result) {
                        ErrorResponse errorResponse = Util.getErrorResponse(result);
                        // With no usable fault code a generic message is shown. The pattern code
                        // gets its own hint, and any other code shows the server's ErrorMsg.
                        if (errorResponse == null || errorResponse.Fault == null || errorResponse.Fault.Code == null) {
                            Util.showToast( "密码修改失败！");
                        } else {
                            if (errorResponse.Fault.Code.equals("PASSWORD_PATTERN_FAIL")) {
                                Util.showToast( "密码格式不对哦！ 请看提示内容");
                            } else {
                                Util.showToast( errorResponse.Fault.ErrorMsg);
                            }
                        }
                    } else {
                        // success
                        Util.showToast( "密码修改成功");
                        finish();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // called when the request fails
                pDialog.dismissWithAnimation();
                Toast.makeText(YiFangdongApp.getInstance(), "服务器暂不可用，请稍后重试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Each touch goes to HideKeyword, with the focused view and the input method manager, before
     * normal dispatch. Returning the super result lets views still receive the event.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        HideKeyword hide = new HideKeyword(ev, getCurrentFocus(), imm);
        hide.hide();
        return super.dispatchTouchEvent(ev);
    }
}
