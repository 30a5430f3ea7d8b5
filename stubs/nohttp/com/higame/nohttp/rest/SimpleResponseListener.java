// Stand-in for the NoHttp library: only what U8HttpUtils calls.
package com.higame.nohttp.rest;

public abstract class SimpleResponseListener<T> {
    public void onSucceed(int what, Response<T> response) {
    }

    public void onFailed(int what, Response<T> response) {
    }
}
