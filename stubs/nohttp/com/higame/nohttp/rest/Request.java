// Stand-in for the NoHttp library: only what U8HttpUtils calls.
package com.higame.nohttp.rest;

import com.higame.nohttp.RequestMethod;
import com.higame.nohttp.error.UnKnownHostError;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Parameters go in the query of a GET, else in a form body unless a JSON body is set. */
public abstract class Request<T> {
    private final String url;
    private final RequestMethod method;
    private final StringBuilder query = new StringBuilder();
    private String body;
    private String contentType = "application/x-www-form-urlencoded";

    protected Request(String url, RequestMethod method) {
        this.url = url;
        this.method = method;
    }

    public void set(String key, String value) {
        query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(key, StandardCharsets.UTF_8))
                .append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
    }

    public void setDefineRequestBodyForJson(JSONObject jsonObject) {
        body = jsonObject.toString();
        contentType = "application/json";
    }

    protected abstract T parse(String body) throws Exception;

    Response<T> execute() {
        int code = 0;
        try {
            boolean get = method == RequestMethod.GET;
            String target = get && query.length() > 0 ? url + (url.contains("?") ? "&" : "?") + query : url;
            HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
            connection.setRequestMethod(method.name());
            if (!get) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write((body != null ? body : query.toString()).getBytes(StandardCharsets.UTF_8));
                }
            }
            code = connection.getResponseCode();
            if (code >= 400) {
                connection.disconnect();
                return new Response<>(null, new IOException("HTTP " + code), code);
            }
            try (InputStream in = connection.getInputStream()) {
                return new Response<>(parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)), null, code);
            }
        } catch (UnknownHostException e) {
            return new Response<>(null, new UnKnownHostError(e.getMessage(), e), code);
        } catch (Exception e) {
            return new Response<>(null, e, code);
        }
    }
}
