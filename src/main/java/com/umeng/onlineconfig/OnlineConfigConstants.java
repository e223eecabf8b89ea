/*
 * Holds the SDK version string and the log tag shared by the classes.
 */
package com.umeng.onlineconfig;

public class OnlineConfigConstants {

    /**
     * 在线参数的客户端SDK版本
     */
    public static final String OC_SDK_VERSION = "2.0.0";

    /**
     * 日志Tag
     */
    public final static String LOG_TAG = "OnlineConfigAgent";

}
