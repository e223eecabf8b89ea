/*
 * Gates every logging call on the static LOG flag, so the library writes to the Android log only
 * while debugging is on; each method passes its tag, message and throwable through unchanged to
 * the matching Log level.
 */
package com.umeng.onlineconfig;

import android.util.Log;

public class OnlineConfigLog {

    /**
     * 日志开关，由 OnlineConfigAgent.setDebugMode 设置
     */
    public static boolean LOG = false;

    public static void i(String tag, String msg) {
        if (LOG) Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (LOG) Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (LOG) Log.e(tag, msg, tr);
    }

    public static void d(String tag, String msg) {
        if (LOG) Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (LOG) Log.d(tag, msg, tr);
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (LOG) Log.w(tag, msg, tr);
    }
}
