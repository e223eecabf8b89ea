/*
 * Checks how OnlineConfigResponse reads a decrypted reply. Only "success":"ok" is accepted, and
 * every field keeps its default otherwise, even when data and a version are present. An update
 * counts only when a "data" object is there.
 */
package com.umeng.onlineconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class OnlineConfigResponseTest {

    @Test
    public void replyNotOkIsIgnored() throws Exception {
        OnlineConfigResponse r = new OnlineConfigResponse(new JSONObject(
                "{\"success\":\"fail\",\"sp\":30,\"server_data_version\":3,\"data\":{\"a\":\"1\"}}"));
        assertFalse(r.mHasUpdate);
        assertNull(r.mParams);
        assertEquals(0, r.dataVersion);
    }

    @Test
    public void okReplyWithAndWithoutData() throws Exception {
        OnlineConfigResponse r = new OnlineConfigResponse(new JSONObject(
                "{\"success\":\"ok\",\"sp\":30,\"server_data_version\":3,\"umid\":\"u1\",\"data\":{\"a\":\"1\"}}"));
        assertTrue(r.mHasUpdate);
        assertEquals("1", r.mParams.getString("a"));
        assertEquals(30, r.silentPeriod);
        assertEquals(3, r.dataVersion);
        assertEquals("u1", r.umengId);

        // Without data there is no update, yet the server's version is still taken, and a missing
        // umid gives null.
        r = new OnlineConfigResponse(new JSONObject("{\"success\":\"ok\",\"server_data_version\":3}"));
        assertFalse(r.mHasUpdate);
        assertNull(r.mParams);
        assertEquals(3, r.dataVersion);
        assertNull(r.umengId);
    }
}
