/*
 * Routes the app's HTTP calls through one lazily built AsyncHttpClient that every caller shares
 * via getInstance. That client has a 30-second timeout and keeps its cookies in a
 * PersistentCookieStore on the app context. get and post(params) prefix the path with the base URL
 * and /app/, and post(entity) does the same but sends a JSON body. upload and download take a full
 * URL. getInstance is the only place that creates the static client, so it has to run before the
 * other methods, and getCookieText rebuilds a Cookie-header style string from the saved cookies.
 */
package com.cyvivex.yifangdong.network;

import com.cyvivex.yifangdong.bean.Urls;
import android.content.Context;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.cyvivex.yifangdong.YiFangdongApp;
import com.cyvivex.yifangdong.util.Trace;

import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class HttpClient {

    /**
     * Singleton instance, created together with client on the first getInstance call.
     */
    private static HttpClient hc;

    /**
     * Set only inside getInstance; every request method below sends through it.
     */
    private static AsyncHttpClient client;

    public static HttpClient getInstance() {
        if (hc == null) {
            hc = new HttpClient();
            // Each request runs on a context of its own over the shared one (cookies): HttpClient
            // keeps the request's connection in its context, and requests running side by side on
            // one context read each other's released connections and fail.
            client = new AsyncHttpClient() {
                @Override
                protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext,
                        HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler,
                        Context context) {
                    return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext), uriRequest,
                            contentType, responseHandler, context);
                }
            };
            // 30 * 1000 = 30000 ms, applied as the client's timeout.
            client.setTimeout(30 * 1000);
            // Cookies set by responses are saved through this store on the app context, so a
            // session outlives the process.
            PersistentCookieStore myCookieStore = new PersistentCookieStore(
                    YiFangdongApp.getInstance());
            client.setCookieStore(myCookieStore);
        }
        return hc;
    }

    public void get(String url, RequestParams params,
                    AsyncHttpResponseHandler responseHandler) {
        Trace.e("start request", "----start get-----");
        RequestParams params1 = addCommonRequestParams(params);
        // The caller passes a path, not a full URL: url "user/info" becomes BASE_URL +
        // "/app/user/info".
        client.get(Urls.BASE_URL + "/app/" + url, params1, responseHandler);
    }

    public void post(String url, RequestParams params,
                     AsyncHttpResponseHandler responseHandler) {
        Trace.e("start post", "----start post-----" + url);
        RequestParams params1 = addCommonRequestParams(params);
        client.post(Urls.BASE_URL + "/app/" + url, params1, responseHandler);
    }

    public void post(String url, HttpEntity entity,
                     AsyncHttpResponseHandler responseHandler) {
        Trace.e("start post", "----start post-----" + url);
        // Passes a null Android context, so the request is not grouped under a context for
        // cancellation; the entity goes out as application/json and skips addCommonRequestParams.
        client.post(null, Urls.BASE_URL + "/app/" + url, entity,
                "application/json", responseHandler);
    }

    public void upload(String url, RequestParams params,
                       AsyncHttpResponseHandler responseHandler) {
        Trace.e("start upload", "----start upload-----" + url);
        RequestParams params1 = addCommonRequestParams(params);
        // Unlike get and post, the URL is used as given, so callers pass an absolute address.
        client.post(url, params1, responseHandler);
    }

    public void download(String url, FileAsyncHttpResponseHandler responseHandler) {
        Trace.e("start download", "----start download-----" + url);
        // Full URL with no base prefix; the file handler receives the body.
        client.get(url, responseHandler);
    }

    public void download(String url, BinaryHttpResponseHandler responsehandler) {
        Trace.e("start download", "----start download-----" + url);
        client.get(url, responsehandler);
    }

    /**
     * Every params-based request passes through here; it returns the same object it is given, so
     * the request carries only the caller's parameters.
     */
    RequestParams addCommonRequestParams(RequestParams params) {
        return params;
    }

    public String getCookieText() {
        // A separate store over the same app context, so it reads the cookies the shared client
        // has saved.
        PersistentCookieStore myCookieStore = new PersistentCookieStore(
                YiFangdongApp.getInstance());
        List<Cookie> cookies = myCookieStore.getCookies();
        for (Cookie cookie : cookies)
            Trace.e(cookie.getName());
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < cookies.size(); i++) {
            Cookie cookie = cookies.get(i);
            String cookieName = cookie.getName();
            String cookieValue = cookie.getValue();
            // Cookies with an empty name or value are skipped and the rest join as name=value; so
            // a=1 and b=2 give "a=1;b=2;" with a trailing semicolon.
            if (!TextUtils.isEmpty(cookieName)
                    && !TextUtils.isEmpty(cookieValue)) {
                sb.append(cookieName + "=");
                sb.append(cookieValue + ";");
            }
        }
        return sb.toString();
    }

}
