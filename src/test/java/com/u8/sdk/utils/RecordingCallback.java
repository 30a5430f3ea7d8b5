/*
 * Public fields let tests read the outcome right after await().
 */
package com.u8.sdk.utils;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/** Keeps what the one callback of a request gave; await() idles the main looper until it comes. */
public class RecordingCallback implements U8HttpCallback {
    public String result;
    public Exception error;
    private boolean done;

    @Override
    public void onResponse(String result, int what) {
        this.result = result;
        done = true;
    }

    @Override
    public void onError(Object call, Exception e, int what) {
        error = e;
        done = true;
    }

    public RecordingCallback await() throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        // After 30 seconds it returns anyway with both fields null; each pass runs whatever is
        // queued on the main looper, so callbacks posted there fire on this thread.
        while (!done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return this;
    }
}
