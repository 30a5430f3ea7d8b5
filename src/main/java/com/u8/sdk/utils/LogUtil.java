/*
 * Wraps android.util.Log so every message goes under the one U8SDK tag, at info, error or debug
 * level.
 */
package com.u8.sdk.utils;

import android.util.Log;

public class LogUtil {
    public static final String TAG = "U8SDK";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    // 网络请求的日志
    public static void k(String msg) {
        Log.d(TAG, msg);
    }
}
