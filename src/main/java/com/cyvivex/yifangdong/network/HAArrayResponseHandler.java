package com.cyvivex.yifangdong.network;

import org.json.JSONArray;

/**
 * Callback for HttpUtils array requests. In onSuccess, statusCode is the body's "code" field (0 if
 * absent), not the HTTP status, and the array is never null, at most empty.
 */
public interface HAArrayResponseHandler {

    /**
     * Returned when a request returns successfully (HTTP status code is 2xx),
     * and the text in the response body has been transformed to some Object.
     *
     * @param statusCode 服务端处理后的状态码
     * @param jsonArray  The return content from the response body
     * @param msg        The message text returned by the server
     */
    void onSuccess(int statusCode, JSONArray jsonArray, String msg);

    /**
     * Returned when a request fails with an HTTP status code passed as the
     * first parameter, and the text in the response body shoud be returned as
     * the second parameter.
     *
     * @param statusCode   The status code of the response
     * @param errorMessage The text of the response body
     * @param throwable    A - possibly null - Throwable, pertaining to the
     *                     class of error that occurred.
     */
    void onFailure(int statusCode, String errorMessage, Throwable throwable);

}
