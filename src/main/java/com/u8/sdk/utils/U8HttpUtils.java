/*
 * Static HTTP helper that queues requests on NoHttp's shared request queue and hands each result
 * to a U8HttpCallback on the main thread through U8SDK.runOnMainThread. Each method increments the
 * shared reqId counter and passes it as the request's "what" id, which callbacks receive as their
 * int argument. The posts, the JSON post and the two-argument get pass success and failure
 * straight through. The four-argument get adds retries: a host or TLS error switches at once to a
 * backup host read from app metadata, while other failures retry the same URL and then switch. The
 * static fields reqId, localVarUrl, isRetryBackUpUrl and current_retry_count are shared by every
 * call.
 */
package com.u8.sdk.utils;

import android.text.TextUtils;

import com.higame.nohttp.NoHttp;
import com.higame.nohttp.RequestMethod;
import com.higame.nohttp.error.UnKnownHostError;
import com.higame.nohttp.rest.JsonObjectRequest;
import com.higame.nohttp.rest.Response;
import com.higame.nohttp.rest.SimpleResponseListener;
import com.higame.nohttp.rest.StringRequest;
import com.u8.sdk.SDKTools;
import com.u8.sdk.U8SDK;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.json.JSONObject;

//采用NoHttp发送网络请求，回调在主线程执行
public class U8HttpUtils {
    /**
     * Incremented before every request, so the first request gets id 1; the value is the id NoHttp
     * hands back as "what".
     */
    public static int reqId;
    /**
     * Sends a POST with no parameters. Success gives the response body string; failure gives null
     * as the first onError argument plus the response's exception.
     */
    public static void post(String url, final U8HttpCallback onCallBack){
        reqId++;
        StringRequest request = new StringRequest(url, RequestMethod.POST);

        NoHttp.getRequestQueueInstance().add(reqId, request, new SimpleResponseListener<String>() {
            @Override
            public void onSucceed(final int what, final Response<String> response) {
                U8SDK.getInstance().runOnMainThread(new Runnable(){
                    @Override
                    public void run() {
                        onCallBack.onResponse(response.get(), what);
                    }
                });
            }

            @Override
            public void onFailed(final int what, final Response<String> response) {
                U8SDK.getInstance().runOnMainThread(new Runnable(){
                    @Override
                    public void run() {
                        onCallBack.onError(null, response.getException(), what);
                    }
                });
            }
        });
    }

    /**
     * Each map entry becomes a request parameter; the map must not be null, since its entries are
     * looped over directly.
     */
    public static void post(String url, Map<String, String> map, final U8HttpCallback onCallBack){
        LogUtil.k("UhttpUtil-->post" + url);
        reqId++;
        StringRequest request = new StringRequest(url, RequestMethod.POST);
        // A duplicate key cannot occur here because the entries come from a Map.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            request.set(entry.getKey(), entry.getValue());
        }

        NoHttp.getRequestQueueInstance().add(reqId, request, new SimpleResponseListener<String>() {
            @Override
            public void onSucceed(final int what, final Response<String> response) {
                U8SDK.getInstance().runOnMainThread(new Runnable(){
                    @Override
                    public void run() {
                        onCallBack.onResponse(response.get(), what);
                    }
                });
            }

            @Override
            public void onFailed(final int what, final Response<String> response) {
                U8SDK.getInstance().runOnMainThread(new Runnable(){
                    @Override
                    public void run() {
                        onCallBack.onError(null, response.getException(), what);
                    }
                });
            }
        });
    }

    /**
     * Sends the JSON object as the request body; on success the parsed JSONObject is turned back
     * into a string with toString before reaching the callback.
     */
    public static void postJsonObject(String url,JSONObject jsonObject,final U8HttpCallback onCallBack){
        LogUtil.k("UhttpUtil-->post" + url);
        reqId++;
        JsonObjectRequest request = new JsonObjectRequest(url, RequestMethod.POST);
        request.setDefineRequestBodyForJson(jsonObject);
        NoHttp.getRequestQueueInstance().add(reqId, request, new SimpleResponseListener<JSONObject>() {
            @Override
            public void onSucceed(final int what, final Response<JSONObject> response) {
                U8SDK.getInstance().runOnMainThread(new Runnable(){
                    @Override
                    public void run() {
                        onCallBack.onResponse(response.get().toString(), what);
                    }
                });
            }

            @Override
            public void onFailed(final int what, final Response<JSONObject> response) {
                U8SDK.getInstance().runOnMainThread(new Runnable(){
                    @Override
                    public void run() {
                        onCallBack.onError(null, response.getException(), what);
                    }
                });
            }
        });
    }

    public static String localVarUrl = "";  //最新一次请求接口的url
    public static boolean isRetryBackUpUrl = false;   //是否请求备用域名地址（防止多次请求备用地址）
    public static int current_retry_count; // 当前的重试次数
    /**
     * Starts the retrying get at retry count 0.
     */
    public static void get(String url, HashMap<String,String> parmMap,final U8HttpCallback callback){
        get(url, parmMap, callback, 0);
    }

    /**
     * Retrying GET. current_retry_count_prm counts retries of the current URL; recursion builds a
     * fresh request each time, and the backup URL restarts the count at 0.
     */
    public static void get(final String url, final HashMap<String, String> parmMap, final U8HttpCallback onCallBack, final int current_retry_count_prm){
        // Switching to a different URL clears the backup flag, so each new target URL may fall
        // back to the backup host once.
        if (!url.equals(localVarUrl)){  //当url变化时，重置备用地址标记
            localVarUrl = url;
            isRetryBackUpUrl = false;
        }
        // The shared field holds the count of the latest get call; the failure handler reads the
        // call's own parameter, so concurrent calls do not mix their counts. Starting at 0,
        // retries pass 1, 2 and 3; a failure seen with 3 stops retrying, so one URL gets up to
        // four attempts before the backup or the error.
        current_retry_count = current_retry_count_prm;
        reqId++;
        StringRequest request = new StringRequest(url, RequestMethod.GET);
        // parmMap must not be null; each entry becomes a query parameter of the GET.
        for (Map.Entry<String,String> e : parmMap.entrySet()) {
            request.set(e.getKey(), e.getValue());
        }

        NoHttp.getRequestQueueInstance().add(reqId, request, new SimpleResponseListener<String>() {
            @Override
            public void onSucceed(final int what, final Response<String> response) {
                U8SDK.getInstance().runOnMainThread(new Runnable(){
                    @Override
                    public void run() {
                        onCallBack.onResponse(response.get(), what);
                    }
                });
            }

            @Override
            public void onFailed(final int what, final Response<String> response) {
                // The same exception drives both the logging and the choice between the fatal path
                // and a plain retry.
                final Exception exception = response.getException();
                LogUtil.k("UhttpUtil-->get:" + url + "  " + exception.getMessage() + "  " + response.get());
                // 首先判断是否是不可用的域名导致的连接错误(证书校验失败这样的错误也归于此), 如果是立即用备用域名重试, 否则直接退出.
                if (isFatalNetworkError(exception)) {
                    LogUtil.e("UhttpUtil-->get fatal: "  + url + "  " + exception.getMessage());
                    // The backup host is read from app metadata on each failure rather than
                    // cached.
                    String backupUrl = SDKTools.getMetaData(U8SDK.getInstance().getActivity(), "u8_request_backup_url");
                    // The backup is used only when the metadata is non-empty and no backup attempt
                    // has yet been made for this URL chain.
                    if (!TextUtils.isEmpty(backupUrl) && !isRetryBackUpUrl) {
                        final String retryUrl = replaceUrlWithRegex(url, backupUrl);
                        LogUtil.i("Fatal error, retry backupUrl: " + retryUrl);
                        isRetryBackUpUrl = true;
                        localVarUrl = retryUrl; // the backup's own URL must not clear the flag
                        get(retryUrl, parmMap, onCallBack, 0);
                        // Returning here keeps a fatal error from also entering the same-URL retry
                        // below.
                        return;
                    } else {
                        //退出重试
                        U8SDK.getInstance().runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // The failure is reported before the callback runs, so any dot is
                                // sent even if the callback throws.
                                dealWithFailedRequest(response, url);
                                onCallBack.onError(null, exception, what);
                            }
                        });
                        return;
                    }
                }

                if(current_retry_count_prm < 3){   //判断当前重试次数
                    get(url, parmMap, onCallBack, current_retry_count_prm + 1);
                }else{
                    U8SDK.getInstance().runOnMainThread(new Runnable(){
                        @Override
                        public void run() {
                            try {
                                // Unlike the fatal path, this one tests the metadata only against
                                // null, and both operands of & are always evaluated.
                                if (SDKTools.getMetaData(U8SDK.getInstance().getActivity(), "u8_request_backup_url") != null & !isRetryBackUpUrl) {
                                    String retryUrl = replaceUrlWithRegex(url, SDKTools.getMetaData(U8SDK.getInstance().getActivity(), "u8_request_backup_url"));
                                    LogUtil.i("Call 3 times failed, retryUrl: " + retryUrl);
                                    isRetryBackUpUrl = true;
                                    localVarUrl = retryUrl;
                                    get(retryUrl, parmMap, onCallBack, 0);
                                } else {
                                    onCallBack.onError(null, response.getException(), what);
                                }
                                // Runs after either branch, so the failed URL is reported even
                                // when a backup attempt has just been started.
                                dealWithFailedRequest(response, url);
                            }catch (Exception e){
                                // Any exception in the block above ends with a dot that has an
                                // empty status code and an error passed to the callback.
                                U8SDK.getInstance().dot("62000", url + "&status_code=");
                                onCallBack.onError(null, e, what);
                            }

                        }
                    });
                }
            }
        });
    }

    /**
     * Reports a failure only when the metadata flag "u8_request_failure_dot" equals "true". The
     * query is cut off, then the status is appended: "host/api?a=1" with code 500 gives
     * "host/api&status_code=500".
     */
    public static void dealWithFailedRequest( Response<String> response, String url){
        if (Objects.equals(SDKTools.getMetaData(U8SDK.getInstance().getActivity(), "u8_request_failure_dot"), "true")) {
            int i = url.indexOf('?');
            if(i != -1){
                url = url.substring(0, i);
            }
            String code_url;
            // A response code of 0 is taken to mean no HTTP status was received, so the exception
            // text stands in as the status.
            if (response.responseCode() != 0) {
                code_url = url + "&status_code=" + response.responseCode();
            } else {
                // The exception text is cut at its first '?', so anything after that character is
                // left out of the report.
                int x = response.getException().toString().indexOf('?');
                if (x != -1 ){
                    code_url = url + "&status_code=" + response.getException().toString().substring(0, x);
                }else {
                    code_url = url + "&status_code=" + response.getException().toString();
                }
            }
            U8SDK.getInstance().dot("62000", code_url);
        }
    }
    /**
     * The pattern matches "://" followed by everything up to the next '/', which covers the host
     * and any port. replaceAll rewrites every match, so a later "://" inside the query is replaced
     * as well.
     */
    public static String replaceUrlWithRegex(String originUrl, String newHost) {
        Pattern p = Pattern.compile("(?i)://[^/]+");
        Matcher m = p.matcher(originUrl);
        return m.replaceAll("://" + newHost);
    }
    /**
     * Only the thrown exception itself is checked, and subclasses also match; a null exception
     * counts as non-fatal and goes to the same-URL retry.
     */
    private static boolean isFatalNetworkError(Throwable throwable) {
        if (throwable == null) {
            return false;
        }

        return throwable instanceof SSLHandshakeException ||
                throwable instanceof SSLPeerUnverifiedException||
                throwable instanceof UnknownHostException ||
                throwable instanceof UnKnownHostError;
    }
    /**
     * Plain GET with no parameters, retries or backup host; failures go straight to the callback.
     */
    public static void get(final String url, final U8HttpCallback onCallBack){
        reqId++;
        StringRequest request = new StringRequest(url, RequestMethod.GET);
        NoHttp.getRequestQueueInstance().add(reqId, request, new SimpleResponseListener<String>() {
            @Override
            public void onSucceed(final int what, final Response<String> response) {

                U8SDK.getInstance().runOnMainThread(new Runnable(){
                    @Override
                    public void run() {
                        onCallBack.onResponse(response.get(), what);
                    }
                });
            }

            @Override
            public void onFailed(final int what, final Response<String> response) {

                U8SDK.getInstance().runOnMainThread(new Runnable(){
                    @Override
                    public void run() {
                        onCallBack.onError(null, response.getException(), what);
                    }
                });
            }
        });
    }
}
