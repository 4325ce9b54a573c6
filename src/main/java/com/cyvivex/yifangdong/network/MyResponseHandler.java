/*
 * Deserializes a raw HTTP response body with Jackson into the BaseResponse type given at
 * construction and records whether it carried a result. A toast is shown on HTTP failure or when
 * parsing fails. Subclasses can read response and getDataSuccess once this onSuccess has run.
 */
package com.cyvivex.yifangdong.network;

import android.text.TextUtils;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.cyvivex.yifangdong.YiFangdongApp;
import com.cyvivex.yifangdong.bean.BaseResponse;
import com.cyvivex.yifangdong.util.Trace;

import org.apache.http.Header;

public class MyResponseHandler extends AsyncHttpResponseHandler {

    /**
     * True only when parsing succeeded and mResult is non-null; an empty body leaves it unchanged.
     */
    protected boolean getDataSuccess = false;

    protected BaseResponse response;

    /**
     * Must be BaseResponse or a subtype, otherwise the cast throws and is handled as a parse
     * failure.
     */
    protected Class<?> classzz;

    public MyResponseHandler(Class<?> classzz) {
        this.classzz = classzz;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        // Bytes are turned into text with the platform default charset.
        String result = new String(responseBody);
        Trace.e("http raw response:", "" + result);
        if (!TextUtils.isEmpty(result)) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                // Unknown JSON properties are ignored and unquoted field names are accepted.
                mapper.configure(
                        DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
                this.response = (BaseResponse) mapper.readValue(result, classzz);
                getDataSuccess = response.mResult != null;
            } catch (Exception e) {
                e.printStackTrace();
                getDataSuccess = false;
                showNetworkErrorMsg();
            }
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                          Throwable error) {
        showNetworkErrorMsg();
    }

    public static void showNetworkErrorMsg() {
        Toast.makeText(YiFangdongApp.getInstance(),
                "服务器暂不可用，请稍后重试", Toast.LENGTH_SHORT).show();
    }

}
