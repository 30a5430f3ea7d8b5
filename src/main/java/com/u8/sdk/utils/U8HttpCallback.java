/*
 * Receives the outcome of one request: either its result string or its exception.
 */
package com.u8.sdk.utils;

//网络请求的回调，由U8HttpUtils在主线程调用
public interface U8HttpCallback {
    void onResponse(String result, int what);

    // call is always null here
    void onError(Object call, Exception e, int what);
}
