package com.umeng.onlineconfig;

import org.json.JSONObject;

/**
 * 在线参数更新的回调
 */
public interface UmengOnlineConfigureListener {

    /**
     * @param json 新的在线参数；没有新参数或请求失败时为 null
     */
    void onDataReceived(JSONObject json);
}
