// Stand-in for the NoHttp library: only what U8HttpUtils calls.
package com.higame.nohttp.rest;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs each request on a worker thread and hands the outcome to the listener there. */
public class RequestQueue {
    private final ExecutorService workers = Executors.newCachedThreadPool();

    public <T> void add(final int what, final Request<T> request, final SimpleResponseListener<T> listener) {
        workers.execute(new Runnable() {
            @Override
            public void run() {
                Response<T> response = request.execute();
                // The listener runs on this worker; NoHttp itself calls it on the main thread.
                if (response.getException() == null) {
                    listener.onSucceed(what, response);
                } else {
                    listener.onFailed(what, response);
                }
            }
        });
    }
}
