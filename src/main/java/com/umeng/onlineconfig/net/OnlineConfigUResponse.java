/*
 * Base type for responses that execute builds from fetched JSON; its constructors ignore the
 * argument.
 */
package com.umeng.onlineconfig.net;

import org.json.JSONObject;

public abstract class OnlineConfigUResponse {
	
	public OnlineConfigUResponse(JSONObject json){
		
	}
	public OnlineConfigUResponse(){
		
	}
}
