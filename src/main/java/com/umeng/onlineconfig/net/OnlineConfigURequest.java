/*
 * Base for a request sent by the HTTP client: it keeps the target URL, defaults to GET with that
 * URL used as is, and leaves the JSON body to subclasses.
 */
package com.umeng.onlineconfig.net;

import org.json.JSONObject;

public abstract class OnlineConfigURequest {

    public static final String GET = "GET";
    public static final String POST = "POST";

    protected String baseUrl;

    public OnlineConfigURequest(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getHttpMethod() {
        return GET;
    }

    public String toGetUrl() {
        return baseUrl;
    }

    public abstract JSONObject toJson();
}
