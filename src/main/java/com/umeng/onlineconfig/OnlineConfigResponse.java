package com.umeng.onlineconfig;

import com.umeng.onlineconfig.net.OnlineConfigUResponse;

import org.json.JSONObject;

public class OnlineConfigResponse extends OnlineConfigUResponse {

    public JSONObject mParams = null;
    boolean mHasUpdate = false;
    public int  slientPeriod;
    public long dataVersion;
    public String UmengId;
   
    public OnlineConfigResponse(JSONObject json) {
        super(json);
        
        if (json == null) {
            return ;
        }
        parse(json);
    }
    
    private void parse(JSONObject j) {
        
        try {
            String str = j.getString("success");
            if (!str.equals("ok")) return;

            mParams = j.optJSONObject("data");
            if (mParams != null) {
                this.mHasUpdate = true;
            }
            
            slientPeriod = j.optInt("sp");
            dataVersion = j.optLong("server_data_version");
            UmengId = j.optString("umid", null);
        } catch (Exception e) {
            OnlineConfigLog.w("OnlineConfigAgent", "fail to parse online config response", e);
        }
    }
}
