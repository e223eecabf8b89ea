/*
 * Reads the app and device facts a request needs: the app key from manifest meta-data, the
 * debuggable flag, the SDK version, the device ID, the Wi-Fi MAC, the version code and a shared
 * identity kept in system settings. Each reader catches its own failures and logs them through
 * OnlineConfigLog, so a missing permission or service gives a fallback instead of an exception.
 * Device ID, MAC and version code fall back to an empty string. The app key and the shared
 * identity fall back to null.
 */
package com.umeng.onlineconfig.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.umeng.onlineconfig.OnlineConfigConstants;
import com.umeng.onlineconfig.OnlineConfigLog;

public class OnlineConfigDeviceConfig {

    /**
     * AndroidManifest.xml 中 application 下 meta-data 的名字
     */
    public static final String APPKEY_META_NAME = "ONLINE_CONFIG_APPKEY";

    /**
     * 设备上各应用共用的标识在 Settings.System 中的名字
     */
    private static final String EXCHANGE_IDENTITY = "online_config_exchange_identity";

    private static final String TAG = OnlineConfigConstants.LOG_TAG;

    public static String getAppkey(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            if (meta != null) {
                Object value = meta.get(APPKEY_META_NAME);
                // Any meta-data type is turned into a string and trimmed, so a numeric value works
                // too; a blank value gives an empty string, not null, while a missing Bundle or
                // entry gives null.
                if (value != null) return value.toString().trim();
            }
        } catch (Exception e) {
            OnlineConfigLog.e(TAG, "read appkey from AndroidManifest.xml", e);
        }
        return null;
    }

    public static boolean isDebug(Context context) {
        // Tests the FLAG_DEBUGGABLE bit of the app's own ApplicationInfo, which the tests set by
        // hand in setUp.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static String getSDKVersion() {
        return OnlineConfigConstants.OC_SDK_VERSION;
    }

    public static String getDeviceId(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A missing TelephonyManager and a null ID both end as an empty string, and any
            // exception, such as one from a missing permission, is caught below, so this never
            // returns null.
            String id = tm == null ? null : tm.getDeviceId();
            return id == null ? "" : id;
        } catch (Exception e) {
            OnlineConfigLog.w(TAG, "no device id", e);
            return "";
        }
    }

    public static String getMac(Context context) {
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            // getConnectionInfo() is not checked here; a NullPointerException from it lands in the
            // catch and also gives an empty string.
            String mac = wifi == null ? null : wifi.getConnectionInfo().getMacAddress();
            return mac == null ? "" : mac;
        } catch (Exception e) {
            OnlineConfigLog.w(TAG, "no mac address", e);
            return "";
        }
    }

    public static String getAppVersionCode(Context context) {
        try {
            return String.valueOf(context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (Exception e) {
            OnlineConfigLog.w(TAG, "no app version code", e);
            return "";
        }
    }

    public static String getExchangeIdentity(Context context) {
        try {
            // Returns null both when the setting is absent and on failure, unlike the empty-string
            // readers above.
            return Settings.System.getString(context.getContentResolver(), EXCHANGE_IDENTITY);
        } catch (Exception e) {
            OnlineConfigLog.w(TAG, "no exchange identity", e);
            return null;
        }
    }
}
