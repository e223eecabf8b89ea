/*
 * Shows the calls an app makes, in order: put the app key into the manifest meta-data, mark the
 * app debuggable, enable debug mode and register a listener. It then calls updateOnlineConfig and
 * reads getConfigParamsJson. Results are printed, not asserted, and the server must already be
 * running, since this class starts none.
 */
package com.umeng.onlineconfig;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.umeng.onlineconfig.util.OnlineConfigDeviceConfig;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * An app using the library, with Robolectric as the app's host. Start the stand-in first (README), then
 * mvn -q test -Dtest=OnlineConfigExample
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineConfigExample {

    @Test
    public void fetchAndRead() throws Exception {
        // Sends Robolectric's captured log to standard output, so with debug mode on the library's
        // messages appear beside the printed results.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // what <meta-data android:name="ONLINE_CONFIG_APPKEY" android:value="demo_appkey"/> gives the app
        Bundle meta = new Bundle();
        meta.putString(OnlineConfigDeviceConfig.APPKEY_META_NAME, "demo_appkey");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = meta;
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;

        OnlineConfigAgent agent = OnlineConfigAgent.getInstance();
        agent.setDebugMode(true);
        CountDownLatch received = new CountDownLatch(1);
        agent.setOnlineConfigListener(json -> {
            System.out.println("onDataReceived: " + json);
            received.countDown();
        });
        agent.updateOnlineConfig(app);
        // The result of await is ignored: after 30 seconds without a callback the example still
        // goes on and prints whatever is stored.
        received.await(30, TimeUnit.SECONDS);
        System.out.println("getConfigParamsJson: " + agent.getConfigParamsJson(app));
    }
}
