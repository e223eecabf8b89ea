package com.umeng.onlineconfig;

import android.content.Context;
import android.content.SharedPreferences;

public class OnlineConfigStoreHelper {

    private static final String KEY_STORE_ONLIEN_SETTING = "onlineconfig_agent_online_setting_";
    private static OnlineConfigStoreHelper s = null;
    private static Context mContext = null;
    private static String mPackageName = null;

    public OnlineConfigStoreHelper(Context context){
        mContext = context.getApplicationContext();
        mPackageName = context.getPackageName();
    }
    public static synchronized OnlineConfigStoreHelper getInstance(Context c) {
        if (s == null) {
            s = new OnlineConfigStoreHelper(c);
        }
        return s;
    }

    public SharedPreferences getOnlineSettingPreferences() {
        return mContext.getSharedPreferences(KEY_STORE_ONLIEN_SETTING + mPackageName,
                Context.MODE_PRIVATE);
    }

}
