/*
 * Gives every class one shared SharedPreferences file, private to the app and named from a fixed
 * prefix plus the package name. The first context passed to getInstance fixes the application
 * context and package name stored in static fields.
 */
package com.umeng.onlineconfig;

import android.content.Context;
import android.content.SharedPreferences;

public class OnlineConfigStoreHelper {

    private static final String KEY_STORE_ONLINE_SETTING = "onlineconfig_agent_online_setting_";
    private static OnlineConfigStoreHelper instance = null;
    private static Context mContext = null;
    private static String mPackageName = null;

    public OnlineConfigStoreHelper(Context context){
        mContext = context.getApplicationContext();
        mPackageName = context.getPackageName();
    }
    /**
     * Later calls ignore their context argument and return the instance built from the first one.
     */
    public static synchronized OnlineConfigStoreHelper getInstance(Context c) {
        if (instance == null) {
            instance = new OnlineConfigStoreHelper(c);
        }
        return instance;
    }

    public SharedPreferences getOnlineSettingPreferences() {
        // Opened on each call. The MODE_PRIVATE name includes the package name, so each app keeps
        // its own file.
        return mContext.getSharedPreferences(KEY_STORE_ONLINE_SETTING + mPackageName,
                Context.MODE_PRIVATE);
    }

}
