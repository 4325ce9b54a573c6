package com.cyvivex.yifangdong.network;

/**
 * Callback for HttpUtils text requests. onSuccess gets the body's "code" field, not the HTTP
 * status. If the body fails to parse, onFailure gets the exception.
 */
public interface HAResponseHandler {

    /**
     * Returned when a request returns successfully (HTTP status code is 2xx),
     * and the text in the response body has been transformed to some Object.
     *
     * @param statusCode 服务端处理后的状态码
     * @param data       返回的js数据字符串
     * @param msg        The message text returned by the server
     */
    void onSuccess(int statusCode, String data, String msg);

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
