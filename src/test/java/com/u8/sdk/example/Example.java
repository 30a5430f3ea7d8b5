/*
 * Sets up a Robolectric activity whose manifest meta-data names the back end as the backup host
 * and turns failure reports on. It then fires the requests one at a time, and each waits for its
 * callback before the next starts. The unknown-host and closed-port calls show the failure paths
 * against that setup.
 */
package com.u8.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;

import com.u8.sdk.U8SDK;
import com.u8.sdk.utils.RecordingCallback;
import com.u8.sdk.utils.U8HttpUtils;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Calls each method of U8HttpUtils once against the back end (stubs/server/BackEnd.java, at
 * -Dbackend, by default http://127.0.0.1:8080) and prints what comes back; Robolectric is the host.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Makes a fresh callback per request and blocks for up to 30 seconds; if nothing arrives, both
     * fields stay null and the line prints "name -> null".
     */
    private static void call(String name, Consumer<RecordingCallback> request) throws InterruptedException {
        RecordingCallback callback = new RecordingCallback();
        request.accept(callback);
        callback.await();
        System.out.println(name + " -> " + (callback.error == null ? callback.result : "error: " + callback.error));
    }

    @Test
    public void run() throws Exception {
        String backend = System.getProperty("backend", "http://127.0.0.1:8080");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        U8SDK.getInstance().init(activity);
        // The meta-data of a game's AndroidManifest.xml.
        Bundle metaData = new Bundle();
        metaData.putString("u8_request_backup_url", backend.substring(backend.indexOf("://") + 3));
        metaData.putString("u8_request_failure_dot", "true");
        // Puts the bundle into the shadow package info, where SDKTools.getMetaData reads it as
        // manifest meta-data.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = metaData;
        HashMap<String, String> params = new HashMap<>();
        params.put("user", "alice");
        params.put("level", "3");
        JSONObject order = new JSONObject().put("price", 6);
        int closedPort;
        // Binding port 0 gets a free port, and closing the socket at once leaves nothing listening
        // there.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }

        call("post", c -> U8HttpUtils.post(backend + "/pay", c));
        call("post with map", c -> U8HttpUtils.post(backend + "/login", params, c));
        call("postJsonObject", c -> U8HttpUtils.postJsonObject(backend + "/order", order, c));
        call("get", c -> U8HttpUtils.get(backend + "/config", params, c));
        call("get on an unknown host", c -> U8HttpUtils.get("http://no-such-host.invalid/config", params, c));
        call("plain get", c -> U8HttpUtils.get(backend + "/notice", c));
        call("plain get on a closed port", c -> U8HttpUtils.get("http://127.0.0.1:" + closedPort + "/notice", c));
    }
}
