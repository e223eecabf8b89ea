/*
 * Runs the agent end to end under Robolectric against a local HTTP server, started once per class
 * from stubs/OnlineConfigServer.java on port 80, whose parameters the tests change by rewriting a
 * temporary properties file. Each test publishes parameters under a higher version and calls
 * updateOnlineConfig. It then waits for what the listener receives and checks the stored copy
 * through getConfigParamsJson. setUp re-applies the app key, the debuggable flag and debug mode
 * before every test, because the agent is a shared singleton and one test turns debug mode off.
 */
package com.umeng.onlineconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.util.Log;

import com.umeng.onlineconfig.net.OnlineConfigUClient;
import com.umeng.onlineconfig.net.OnlineConfigURequest;
import com.umeng.onlineconfig.util.OnlineConfigDeviceConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The jobs as an app runs them, against the stand-in server (stubs/) on port 80. */
@RunWith(RobolectricTestRunner.class)
public class OnlineConfigAgentTest {

    private static final String APPKEY = "test_appkey";
    private static Process server;
    private static File dataFile;
    /**
     * Static and only ever incremented, so each publish carries a version above every earlier one
     * in this JVM; the server sends data only when its version is above the client's.
     */
    private static int version = 0;

    private final OnlineConfigAgent agent = OnlineConfigAgent.getInstance();
    private Application app;

    @BeforeClass
    public static void startStandIn() throws Exception {
        dataFile = File.createTempFile("onlineconfig", ".properties");
        // Written before the server starts, so the data file already holds a valid entry for
        // APPKEY at version 1 when the first request arrives.
        publish("{}");
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/OnlineConfigServer.java", "80", dataFile.getPath())
                .redirectErrorStream(true).redirectOutput(new File("target/stand-in.log")).start();
        // Tries to connect up to 200 times, 100 ms apart (about 20 seconds), returning on the
        // first connection that succeeds; if the process dies or time runs out, the whole class
        // fails.
        for (int i = 0; i < 200 && server.isAlive(); i++) {
            try (Socket socket = new Socket("127.0.0.1", 80)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        fail("the stand-in did not start");
    }

    @AfterClass
    public static void stopStandIn() {
        server.destroy();
        dataFile.delete();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        setAppkey(APPKEY);
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Reset each time because silentPeriodHoldsOutOfDebugModeAndNotInDebugMode switches debug
        // mode off on the singleton.
        agent.setDebugMode(true);
    }

    /** Publishes new parameters at the stand-in, under a higher version. */
    private static JSONObject publish(String params) throws Exception {
        Properties data = new Properties();
        // The whole file is rewritten, so only APPKEY is ever listed; the server rereads it on
        // every request, so a change shows on the next update without a restart.
        data.setProperty(APPKEY + ".data", params);
        data.setProperty(APPKEY + ".version", String.valueOf(++version));
        // A 600-second silent period, long enough that a second update within one test falls
        // inside it, which the silent-period test relies on when debug mode is off.
        data.setProperty(APPKEY + ".sp", "600");
        try (OutputStream out = new FileOutputStream(dataFile)) {
            data.store(out, null);
        }
        return new JSONObject(params);
    }

    private void setAppkey(String appkey) {
        Bundle meta = new Bundle();
        // A null appkey leaves an empty Bundle, so getAppkey finds no entry and returns null.
        if (appkey != null) meta.putString(OnlineConfigDeviceConfig.APPKEY_META_NAME, appkey);
        // Replaces the meta-data in Robolectric's package record, which getAppkey reads through
        // getApplicationInfo with GET_META_DATA.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = meta;
    }

    /** Calls updateOnlineConfig and returns what the listener heard. */
    private JSONObject update() throws Exception {
        // Optional wraps each delivery because a LinkedBlockingQueue rejects null elements, and a
        // null delivery is itself a result the tests check.
        BlockingQueue<Optional<JSONObject>> heard = new LinkedBlockingQueue<>();
        agent.setOnlineConfigListener(json -> heard.add(Optional.ofNullable(json)));
        agent.updateOnlineConfig(app);
        // Waits up to 30 seconds because the callback may arrive later; poll gives null only on
        // timeout, so a timeout fails the assert instead of passing as a null delivery.
        Optional<JSONObject> json = heard.poll(30, TimeUnit.SECONDS);
        assertNotNull("the listener heard nothing", json);
        return json.orElse(null);
    }

    @Test
    public void fetchHandsNewParametersToListenerAndStoresThemThenNullWhenNothingNew() throws Exception {
        JSONObject params = publish("{\"color\":\"blue\",\"limit\":\"5\"}");
        assertEquals(params.toString(), update().toString());
        assertEquals(params.toString(), agent.getConfigParamsJson(app).toString());
        // The second fetch finds the client already at the server's version, so the reply has no
        // data; the listener gets null and the stored copy is kept.
        assertNull(update());
        assertEquals(params.toString(), agent.getConfigParamsJson(app).toString());
    }

    @Test
    public void silentPeriodHoldsOutOfDebugModeAndNotInDebugMode() throws Exception {
        agent.setDebugMode(false);
        JSONObject params = publish("{\"color\":\"green\"}");
        assertEquals(params.toString(), update().toString());
        JSONObject newer = publish("{\"color\":\"black\"}");
        // Out of debug mode this second update falls inside the 600-second silent period, so the
        // listener gets null though version 2 of this test is newer, and the stored copy stays the
        // first one.
        assertNull(update());
        assertEquals(params.toString(), agent.getConfigParamsJson(app).toString());
        // With LOG off, OnlineConfigLog writes nothing under the library tag.
        assertTrue(ShadowLog.getLogsForTag(OnlineConfigConstants.LOG_TAG).isEmpty());

        agent.setDebugMode(true);
        // In debug mode the silent period no longer holds, so the newer parameters arrive at once.
        assertEquals(newer.toString(), update().toString());
        assertFalse(ShadowLog.getLogsForTag(OnlineConfigConstants.LOG_TAG).isEmpty());
    }

    @Test
    public void withoutAppkeyNoRequestAndNullAtListener() throws Exception {
        JSONObject params = publish("{\"color\":\"white\"}");
        assertEquals(params.toString(), update().toString());
        setAppkey(null);
        // Even without an app key the listener still gets a callback, with null, and an error
        // beginning "Appkey is missing" is logged.
        assertNull(update());
        assertTrue(ShadowLog.getLogsForTag(OnlineConfigConstants.LOG_TAG).stream()
                .anyMatch(log -> log.type == Log.ERROR && log.msg.startsWith("Appkey is missing")));
        // a request would have reset the stored data version, and the same parameters would come again
        setAppkey(APPKEY);
        assertNull(update());
        assertEquals(params.toString(), agent.getConfigParamsJson(app).toString());
    }

    /**
     * Builds a minimal request with the given method and a null body, so OnlineConfigUClient can
     * be driven directly.
     */
    private static OnlineConfigURequest request(String method, String url) {
        return new OnlineConfigURequest(url) {
            @Override
            public String getHttpMethod() {
                return method;
            }

            @Override
            public JSONObject toJson() {
                return null;
            }
        };
    }

    @Test
    public void httpClientGivesNullOnBadStatusAndRejectsOtherMethods() {
        OnlineConfigUClient client = new OnlineConfigUClient();
        String url = "http://ocx.umeng.com/onlinePara/v1/app/not-a-token";
        // A token the server cannot read is expected to bring a non-success status, for which the
        // client returns null; the PUT below must throw a RuntimeException instead.
        assertNull(client.execute(request(OnlineConfigURequest.GET, url), OnlineConfigResponse.class));
        assertThrows(RuntimeException.class,
                () -> client.execute(request("PUT", url), OnlineConfigResponse.class));
    }
}
