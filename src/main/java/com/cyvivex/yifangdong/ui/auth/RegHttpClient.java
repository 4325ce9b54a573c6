/*
 * Gives the registration screens a newly created AsyncHttpClient on every getInstance call.
 */
package com.cyvivex.yifangdong.ui.auth;

import com.loopj.android.http.AsyncHttpClient;

public class RegHttpClient {
    private static AsyncHttpClient httpClient;

    private RegHttpClient() {

    }

    public static AsyncHttpClient getInstance() {
        httpClient = new AsyncHttpClient();
        return httpClient;
    }
}
