// Stand-in for the NoHttp library: only what U8HttpUtils calls.
package com.higame.nohttp;

import com.higame.nohttp.rest.RequestQueue;

public class NoHttp {
    private static final RequestQueue QUEUE = new RequestQueue();

    public static RequestQueue getRequestQueueInstance() {
        return QUEUE;
    }
}
