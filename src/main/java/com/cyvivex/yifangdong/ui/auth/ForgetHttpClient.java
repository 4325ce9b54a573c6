/*
 * Hands out an AsyncHttpClient, building a new one and storing it in the static field on every
 * call.
 */
package com.cyvivex.yifangdong.ui.auth;

import com.loopj.android.http.AsyncHttpClient;

public class ForgetHttpClient {

    private ForgetHttpClient(){}

    private static AsyncHttpClient httpClient;
    public static AsyncHttpClient getInstance(){
        httpClient = new AsyncHttpClient();
        return httpClient;
    }

}
