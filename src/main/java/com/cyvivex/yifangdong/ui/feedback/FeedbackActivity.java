/*
 * Collects free-text feedback and posts it to the server as JSON. The submit button calls save,
 * which rejects empty text and then shows a progress dialog whose show listener calls dosave, so
 * the request starts only once the spinner is on screen. dosave checks the shared login state,
 * builds the body from the user id and the text, and posts it. The response handler dismisses the
 * dialog, parses the reply and closes the screen with a toast. pDialog is the state shared by
 * save, dosave and onDestroy.
 */
package com.cyvivex.yifangdong.ui.feedback;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.cyvivex.yifangdong.R;
import com.cyvivex.yifangdong.bean.BaseResponse;
import com.cyvivex.yifangdong.bean.data.UserInfo;
import com.cyvivex.yifangdong.common.DataCenter;
import com.cyvivex.yifangdong.network.HttpClient;
import com.cyvivex.yifangdong.ui.auth.LoginActivity;
import com.cyvivex.yifangdong.util.Trace;
import com.cyvivex.yifangdong.util.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends Activity {

    /**
     * Progress dialog of the current submission; each save replaces it and onDestroy clears it.
     */
    private SweetAlertDialog pDialog;
    /**
     * Read from the launching intent's extras; stays 0 when the intent carries none.
     */
    private int houseid;
    private EditText detail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog from outliving its window when the screen closes while
        // a request is pending.
        if (pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }
    }

    private void init(){
        Bundle bd = getIntent().getExtras();
        if(bd!=null){
            houseid = bd.getInt("houseid");
        }

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                FeedbackActivity.this.finish();
            }
        });

        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                save();
            }
        });

        detail = (EditText)findViewById(R.id.detail_reason);
    }

    /**
     * Called only from the dialog's show listener, so pDialog is set and showing when this runs.
     */
    private void dosave(){
        String detail_reason = detail.getText().toString();

        JSONObject al = new JSONObject();

        JSONObject d = new JSONObject();

        try {
            UserInfo userInfo = DataCenter.getInstance().getUserInfo();
            // A missing user or an id of 0 counts as not logged in: the spinner is closed, a toast
            // is shown and the login screen opens, with no request sent.
            if(userInfo == null || userInfo.id == 0){
                pDialog.dismiss();
                Util.showToast("您还未登录");
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                return ;
            }
            d.put("userid",userInfo.id);
            d.put("content",detail_reason);
            // For a user with id 12 the body becomes {"feedback":{"userid":12,"content":"text"}}.
            al.put("feedback", d);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = null;
        try {
            // Encodes the JSON as UTF-8 so that Chinese text in the feedback survives the post.
            entity = new StringEntity(al.toString(),"utf-8");
            Trace.e("评论请求参数为"+al);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The dialog shown for this request: onDestroy clears pDialog when the screen is left first.
        final SweetAlertDialog dialog = pDialog;
        HttpClient.getInstance().post("services/house/housesvr/submitfeedback", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String result = new String(responseBody);
                Trace.e("反馈的返回结果为"+result);
                dialog.dismiss();
                // When the reply calls for a new login, the dialog is closed but the screen stays
                // open and no toast is shown here.
                if (!Util.checkIfNeedRelogin(result)) {
                    ObjectMapper mapper = new ObjectMapper();
                    // Unknown fields are ignored and unquoted field names are accepted, so extra
                    // or loosely formatted keys in the reply don't make parsing fail.
                    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                    mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
                    BaseResponse response = null;
                    try {
                        response = mapper.readValue(result, BaseResponse.class);
                        Trace.e("反馈响应结果为"+response);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    String s ;
                    // Only an explicit true in the nested result counts as success; a parse
                    // failure leaves response null and gives the failure message.
                    if(response!=null&&response.mResult!=null&&response.mResult.result==true){
                        s = "感谢您的反馈!";

                    }else{
                        s = "反馈失败，请稍后重试";
                    }
                    // The screen closes whether the feedback succeeded or not, and the toast then
                    // reports which.
                    FeedbackActivity.this.finish();
                    Util.showToast(s);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The body is logged only when the failure carries one.
                if (null != responseBody) {
                    String result = new String(responseBody);
                    Trace.e(result);
                }
                dialog.dismiss();
                // The screen stays open so the text can be sent again; the toast carries the HTTP
                // status, such as 500.
                Util.showToast("服务器错误:" + statusCode);
            }
        });
    }

    private void save() {
        // The blank check uses the raw text, so input made only of spaces passes.
        if (TextUtils.isEmpty(detail.getText().toString())) {
            Util.showToast("请输入你的评论内容");
        } else {

            pDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
            pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
            pDialog.setTitleText("加载中...");
            // Cancelable lets back close the spinner; a request already sent still runs, and its
            // handler dismisses the captured dialog.
            pDialog.setCancelable(true);

            // Submit once the progress dialog is visible
            pDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    dosave();
                }
            });
            pDialog.show();
        }
    }

}
