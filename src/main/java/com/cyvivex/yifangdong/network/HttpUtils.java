/*
 * Sends requests whose JSON reply carries code, text and data fields, and hands the parsed pieces
 * to HAResponseHandler or HAArrayResponseHandler callbacks. Each public get or post builds a
 * TextHttpResponseHandler that parses the body, then hands off to the private get or post. Those
 * stamp an auth header, a user-agent and a signed client header on this instance's client before
 * sending. The WithProgress variants show the one ProgressDialog, and any request's success or
 * failure dismisses it. post and the array get decode data from Base64 before delivering it, while
 * the text get passes data as received.
 */
package com.cyvivex.yifangdong.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.Base64;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.cyvivex.yifangdong.bean.DeviceInfo;
import com.cyvivex.yifangdong.util.Authenticate;
import com.cyvivex.yifangdong.util.DeviceUtil;
import com.cyvivex.yifangdong.util.HAUtils;
import com.cyvivex.yifangdong.util.JsonTools;
import com.cyvivex.yifangdong.util.MD5Utils;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class HttpUtils {
    /**
     * Used for device info, the package lookup, the cookie store and as the request context.
     */
    private Context context;
    /**
     * Made once per instance, so a single dialog covers every request issued through this object
     * and whichever finishes first dismisses it.
     */
    private ProgressDialog progressDialog;

    /**
     * Separate from HttpClient's singleton; headers added in get and post are set on this client
     * itself and so stay for its later requests.
     */
    private AsyncHttpClient client = new AsyncHttpClient();

    public HttpUtils(Context context) {
        this.context = context;
        progressDialog = new ProgressDialog(context);
    }

    /**
     * Builds the JSON value of the client header: device uuid and model, os, version code,
     * package, a millisecond timestamp and a hash tying them together; the version code stays 0 if
     * the package lookup fails.
     */
    private String getHeader() {
        //添加客户端信息
        DeviceInfo deviceInfo = DeviceUtil.getDevice(context);

        int versionCode = 0;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);


            String versionName = pi.versionName;
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // A new persisted cookie store is attached on each call, so every request here sends and
        // saves cookies through the context's store.
        PersistentCookieStore myCookieStore = new PersistentCookieStore(context);
        client.setCookieStore(myCookieStore);

        Map<String, String> params = new HashMap<String, String>();
        params.put("uuid", deviceInfo.uuid);
        params.put("model", deviceInfo.model);
        params.put("os", "android");
        params.put("code", versionCode + "");
        params.put("pkg", "com.cyvivex.yifangdong");
        // Milliseconds since the epoch; this one value feeds both the time field and the hash, so
        // the server can recompute the hash from the header.
        long time = new Date().getTime();
        params.put("time", time + "");

        // Two-step signature: MD5 of the fixed prefix, version code and time, then MD5 of uuid +
        // model + that digest; with code 3 and time 1000 the first step hashes the prefix followed
        // by "31000".
        String code = "com.ha.staronline" + versionCode + time;
        code = MD5Utils.getMD5String(code);
        String hash = deviceInfo.uuid + deviceInfo.model + code;
        hash = MD5Utils.getMD5String(hash);


        params.put("hash", hash);
        // If JSON building throws, the header is sent as an empty string.
        String header = "";
        try {
            header = JsonTools.buildJsonStr(params);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return header;
    }

    private void get(String uri, RequestParams params,
                     AsyncHttpResponseHandler responseHandler) {
        // Order per request: auth header for this uri, then user-agent, then a freshly signed
        // client header, then the send with the context.
        Authenticate.addRequestHeader(client, uri);
        client.addHeader("user-agent", "joinpp.android");
        client.addHeader("client", getHeader());
        client.get(context, uri, params, responseHandler);
    }

    private void post(String uri, RequestParams params,
                      AsyncHttpResponseHandler responseHandler) {
        Authenticate.addRequestHeader(client, uri);
        client.addHeader("user-agent", "joinpp.android");
        client.addHeader("client", getHeader());
        client.post(context, uri, params, responseHandler);
    }


    /*** 带进度框的get请求 **/
    public void getWithProgress(String uri, RequestParams params, final HAResponseHandler responseHandler) {
        // Shown only if not already visible, so overlapping calls share one dialog.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
        get(uri, params, responseHandler);
    }

    /**
     * Text variant: parses the body as a JSON object and passes code, text and data to the
     * callback, with data delivered as received and no Base64 step.
     */
    public void get(String uri, RequestParams params, final HAResponseHandler responseHandler) {
        AsyncHttpResponseHandler asyncResponseHandler = new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                // Dismissed before parsing, so a malformed body still closes the dialog. Parse
                // errors go to the caller's onFailure.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                try {
                    JSONObject jo = new JSONObject(responseBody);
                    // code comes from the body, not the HTTP status; optInt gives 0 and optString
                    // gives "" for missing fields.
                    int code = jo.optInt("code");
                    String msg = jo.optString("text");
                    String data = jo.optString("data");
                    String resultData;
                    if (data.contains("childs")) {
                        responseHandler.onSuccess(code, data, msg);
                    } else {
                        resultData = data;
                        responseHandler.onSuccess(code, resultData, msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // The HTTP status and the raw body go to the failure callback along with the
                    // parse exception.
                    responseHandler.onFailure(statusCode, responseBody, e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                // The caller's callback runs before the dialog is dismissed.
                responseHandler.onFailure(statusCode, responseBody, error);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        };
        get(uri, params, asyncResponseHandler);
    }

    public void postWithProgress(String uri, RequestParams params, final HAResponseHandler responseHandler) {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
        // Resolves to the HAResponseHandler overload below, which wraps the callback and sends
        // through the private post.
        post(uri, params, responseHandler);
    }

    /**
     * Like the text get, except that data without "childs" is Base64-decoded before delivery.
     */
    public void post(String uri, RequestParams params, final HAResponseHandler responseHandler) {
        AsyncHttpResponseHandler asyncResponseHandler = new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                try {
                    JSONObject jo = new JSONObject(responseBody);
                    int code = jo.optInt("code");
                    String msg = jo.optString("text");
                    String data = jo.optString("data");
                    String resultData;
                    // Data containing the substring "childs" is passed through as plain text;
                    // anything else is treated as Base64, and input that is not valid Base64
                    // throws into the catch and reaches onFailure.
                    if (data.contains("childs")) {
                        responseHandler.onSuccess(code, data, msg);
                    } else {
                        // Decoded bytes become a String in the platform default charset.
                        resultData = new String(Base64.decode(data, Base64.DEFAULT));
                        Log.w("response", "code:" + code + "  msg:" + msg + "  data:" + resultData);
                        responseHandler.onSuccess(code, resultData, msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    responseHandler.onFailure(statusCode, responseBody, e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                responseHandler.onFailure(statusCode, responseBody, error);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        };
        // Private overload: adds the headers and sends.
        post(uri, params, asyncResponseHandler);
    }

    /**
     * Array variant: data is always Base64-decoded and then parsed as a JSONArray, so data that
     * decodes to [1,2] reaches onSuccess as a two-element array.
     */
    public void get(String uri, RequestParams params, final HAArrayResponseHandler responseHandler) {
        AsyncHttpResponseHandler asyncResponseHandler = new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                try {
                    JSONObject jo = new JSONObject(responseBody);
                    int code = jo.optInt("code");
                    String msg = jo.optString("text");
                    String data = jo.optString("data");
                    String resultData = new String(Base64.decode(data, Base64.DEFAULT));
                    Log.w("response", "code:" + code + "  msg:" + msg + "  data:" + resultData);
                    JSONArray ja = new JSONArray();
                    // Empty decoded text yields an empty array rather than null. Non-array text
                    // throws and goes to onFailure below.
                    if (!HAUtils.isEmpty(resultData)) {
                        ja = new JSONArray(resultData);
                    }
                    responseHandler.onSuccess(code, ja, msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    responseHandler.onFailure(statusCode, responseBody, e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                responseHandler.onFailure(statusCode, responseBody, error);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        };
        get(uri, params, asyncResponseHandler);
    }

    /**
     * Same as the text variant: shows the dialog if hidden, then sends, and the wrapped success or
     * failure handler dismisses it.
     */
    public void getWithProgress(String uri, RequestParams params, final HAArrayResponseHandler responseHandler) {
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
        get(uri, params, responseHandler);
    }


}
