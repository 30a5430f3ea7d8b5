// Stand-in for the NoHttp library: only what U8HttpUtils calls.
package com.higame.nohttp.error;

/** What a request fails with when its host does not resolve. */
public class UnKnownHostError extends Exception {
    public UnKnownHostError(String message, Throwable cause) {
        super(message, cause);
    }
}
