/*
 * Parses the server reply into the fields UpdateClient reads. Only a reply whose "success" is "ok"
 * fills them; any other reply leaves the defaults: no params, no update flag, zero period and
 * version, and null id.
 */
package com.umeng.onlineconfig;

import com.umeng.onlineconfig.net.OnlineConfigUResponse;

import org.json.JSONObject;

public class OnlineConfigResponse extends OnlineConfigUResponse {

    public JSONObject mParams = null;
    boolean mHasUpdate = false;
    public int  silentPeriod;
    public long dataVersion;
    public String umengId;
   
    public OnlineConfigResponse(JSONObject json) {
        super(json);
        
        if (json == null) {
            return ;
        }
        parse(json);
    }
    
    private void parse(JSONObject j) {
        
        try {
            // getString throws when "success" is missing; the catch below then leaves every field
            // at its default.
            String str = j.getString("success");
            if (!str.equals("ok")) return;

            mParams = j.optJSONObject("data");
            if (mParams != null) {
                // The update flag depends only on a "data" object being present, not on the data
                // version.
                this.mHasUpdate = true;
            }
            
            silentPeriod = j.optInt("sp");
            dataVersion = j.optLong("server_data_version");
            // Passing null as the fallback keeps umengId null when the key is absent, so
            // testUpdate stores no id.
            umengId = j.optString("umid", null);
        } catch (Exception e) {
            OnlineConfigLog.w("OnlineConfigAgent", "fail to parse online config response", e);
        }
    }
}
