/*
 * Process-wide singleton that keeps the activity given to init and offers a main-thread poster and
 * a log-only event report.
 */
package com.u8.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.u8.sdk.utils.LogUtil;

public class U8SDK {
    private static U8SDK instance;
    private Activity activity;

    public static synchronized U8SDK getInstance() {
        if (instance == null) {
            instance = new U8SDK();
        }
        return instance;
    }

    public void init(Activity activity) {
        // Until init runs, getActivity returns null; a later call replaces the stored activity.
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    // 打点上报：这里只写入日志
    public void dot(String id, String params) {
        LogUtil.i("dot " + id + ": " + params);
    }
}
