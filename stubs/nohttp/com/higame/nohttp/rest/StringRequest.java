// Stand-in for the NoHttp library: only what U8HttpUtils calls.
package com.higame.nohttp.rest;

import com.higame.nohttp.RequestMethod;

public class StringRequest extends Request<String> {
    public StringRequest(String url, RequestMethod method) {
        super(url, method);
    }

    @Override
    protected String parse(String body) {
        return body;
    }
}
