// Stand-in for the NoHttp library: only what U8HttpUtils calls.
package com.higame.nohttp.rest;

import com.higame.nohttp.RequestMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectRequest extends Request<JSONObject> {
    public JsonObjectRequest(String url, RequestMethod method) {
        super(url, method);
    }

    @Override
    protected JSONObject parse(String body) throws JSONException {
        return new JSONObject(body);
    }
}
