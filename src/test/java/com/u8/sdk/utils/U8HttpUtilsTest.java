/*
 * Robolectric tests of U8HttpUtils against two local MockWebServer instances, one as the primary
 * host and one as the backup. The shadow package manager serves the shared meta-data bundle, so
 * keys a test adds before calling take effect on the next read. Each request finishes through
 * RecordingCallback.await. The tests then check what each server received and which failure
 * reports reached the log.
 */
package com.u8.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;

import com.higame.nohttp.rest.Response;
import com.u8.sdk.U8SDK;

import java.io.IOException;
import java.util.HashMap;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class U8HttpUtilsTest {
    /**
     * As a JUnit rule, each server starts before every test and shuts down after it.
     */
    @Rule
    public final MockWebServer server = new MockWebServer();
    @Rule
    public final MockWebServer backup = new MockWebServer();
    private final Bundle metaData = new Bundle();
    private final RecordingCallback callback = new RecordingCallback();
    private final HashMap<String, String> params = new HashMap<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = metaData;
        U8SDK.getInstance().init(activity);
        // The space and ampersand show the form encoding: "a b&c" must arrive as a+b%26c.
        params.put("id", "a b&c");
    }

    private String url(String path) {
        return server.url(path).toString();
    }

    /**
     * MockWebServer answers requests from its queue in order, one entry per request.
     */
    private void reply(MockWebServer to, int times, MockResponse response) {
        for (int i = 0; i < times; i++) {
            to.enqueue(response);
        }
    }

    private String dots() {
        // Keeps only SDK-tag log lines starting with "dot ", the lines U8SDK.dot writes, and joins
        // them as a list string like [dot 62000: ...].
        return ShadowLog.getLogsForTag(LogUtil.TAG).stream().map(item -> item.msg).filter(msg -> msg.startsWith("dot ")).collect(Collectors.toList()).toString();
    }

    @Test
    public void postHandsOnTheBody() throws Exception {
        reply(server, 1, new MockResponse().setBody("done"));
        U8HttpUtils.post(url("/pay"), callback);
        assertEquals("done", callback.await().result);
        assertEquals("POST", server.takeRequest().getMethod());
    }

    @Test
    public void postSendsTheMapAsForm() throws Exception {
        reply(server, 1, new MockResponse().setBody("ok"));
        U8HttpUtils.post(url("/login"), params, callback);
        assertEquals("ok", callback.await().result);
        // The space becomes + and the ampersand becomes %26, as in form encoding.
        assertEquals("id=a+b%26c", server.takeRequest().getBody().readUtf8());
    }

    @Test
    public void postJsonObjectSendsJsonAndHandsOnTheParsedReply() throws Exception {
        reply(server, 1, new MockResponse().setBody(" {\"code\": 1} "));
        U8HttpUtils.postJsonObject(url("/order"), new JSONObject().put("price", 6), callback);
        // The reply is parsed and written out again, so the outer spaces and the space after the
        // colon are gone.
        assertEquals("{\"code\":1}", callback.await().result);
        RecordedRequest request = server.takeRequest();
        assertEquals("{\"price\":6}", request.getBody().readUtf8());
        assertEquals("application/json", request.getHeader("Content-Type"));
    }

    @Test
    public void getSendsTheParamsInTheQuery() throws Exception {
        reply(server, 1, new MockResponse().setBody("config"));
        U8HttpUtils.get(url("/config"), params, callback);
        assertEquals("config", callback.await().result);
        assertEquals("/config?id=a+b%26c", server.takeRequest().getPath());
    }

    @Test
    public void getTriesFourTimesThenReportsAndErrors() throws Exception {
        metaData.putString("u8_request_failure_dot", "true");
        // Five 500s are queued but only four are taken, so the spare one proves there is no fifth
        // try.
        reply(server, 5, new MockResponse().setResponseCode(500));
        U8HttpUtils.get(url("/config?v=1"), params, callback);
        assertNotNull(callback.await().error);
        assertEquals(4, server.getRequestCount());
        // One report for all four tries: the URL is cut at its query, so /config?v=1 is reported
        // as /config, and &status_code=500 is appended.
        assertEquals("[dot 62000: " + url("/config") + "&status_code=500]", dots());
    }

    @Test
    public void getGoesToTheBackupHostOnceAfterTheTries() throws Exception {
        metaData.putString("u8_request_backup_url", backup.getHostName() + ":" + backup.getPort());
        // Nine replies on each server leave room for extra tries; the counts below pin exactly
        // four on each.
        reply(server, 9, new MockResponse().setResponseCode(503));
        reply(backup, 9, new MockResponse().setResponseCode(503));
        U8HttpUtils.get(url("/role"), params, callback);
        assertNotNull(callback.await().error);
        assertEquals(4, server.getRequestCount());
        assertEquals(4, backup.getRequestCount());
        // The backup request keeps the path and query, because only host and port were swapped.
        assertEquals("/role?id=a+b%26c", backup.takeRequest().getPath());
    }

    @Test
    public void getGoesToTheBackupHostAtOnceWhenTheHostIsUnknown() throws Exception {
        metaData.putString("u8_request_backup_url", backup.getHostName() + ":" + backup.getPort());
        reply(backup, 1, new MockResponse().setBody("from backup"));
        // The reserved .invalid domain never resolves, so this takes the unknown-host path; the
        // single queued backup reply is enough for success.
        U8HttpUtils.get("http://no-such-host.invalid/role", params, callback);
        assertEquals("from backup", callback.await().result);
    }

    @Test
    public void plainGetDoesNotRetry() throws Exception {
        reply(server, 1, new MockResponse().setBody("notice"));
        // Two failures are queued but only one is used: two requests in all, one success and one
        // 500 with no retry.
        reply(server, 2, new MockResponse().setResponseCode(500));
        U8HttpUtils.get(url("/notice"), callback);
        assertEquals("notice", callback.await().result);
        RecordingCallback failed = new RecordingCallback();
        U8HttpUtils.get(url("/notice"), failed);
        assertNotNull(failed.await().error);
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void failureIsReportedOnlyWhenTheMetaDataIsTrue() {
        // Code 0 and no body, as after a connection failure; the message carries a query of its
        // own to show that it gets cut too.
        Response<String> noReply = new Response<>(null, new IOException("refused?port=1"), 0);
        metaData.putString("u8_request_failure_dot", "false");
        U8HttpUtils.dealWithFailedRequest(noReply, "http://h/p?q=1");
        assertEquals("[]", dots());
        // A boolean true also enables the report, because SDKTools turns it into the string
        // "true".
        metaData.putBoolean("u8_request_failure_dot", true);
        U8HttpUtils.dealWithFailedRequest(noReply, "http://h/p?q=1");
        assertEquals("[dot 62000: http://h/p&status_code=java.io.IOException: refused]", dots());
    }

    @Test
    public void replaceUrlWithRegexSwapsHostAndPort() {
        // Only host and port are given, so the scheme, path and query stay as they were.
        assertEquals("https://b:81/x?y=1", U8HttpUtils.replaceUrlWithRegex("https://a.example:8443/x?y=1", "b:81"));
    }
}
