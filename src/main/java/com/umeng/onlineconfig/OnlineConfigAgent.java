/*
 * Fetches remote configuration parameters on a background thread, caches them in private
 * preferences and hands them to one registered listener. updateOnlineConfig starts an UpdateClient
 * thread. That thread first throttles and sends a request built by OnlineConfigRequest, whose
 * query string is AES-encrypted and Base64-encoded into the URL path. It then saves any returned
 * data and notifies the listener. Request timing, data version, silent period and id are shared
 * with later runs through the preferences from OnlineConfigStoreHelper. getConfigParamsJson reads
 * back the last saved data.
 */
package com.umeng.onlineconfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.umeng.onlineconfig.net.OnlineConfigUClient;
import com.umeng.onlineconfig.net.OnlineConfigURequest;
import com.umeng.onlineconfig.util.OnlineConfigDeviceConfig;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OnlineConfigAgent 在线参数模块接口类
 */
public class OnlineConfigAgent {

    public static final String KEY_TYPE = "type";
    public static final String KEY_PACKAGE = "package";
    public static final String KEY_CHANNEL = "channel";
    public static final String KEY_VERSION_CODE = "version_code";
    public static final String KEY_APPKEY = "appkey";
    public static final String KEY_SDK_VERSION = "sdk_version";

    private final static String IDENTITY = "online_config";
    private final static String KEY_CONFIG_TIME = "last_config_time";
    private static final String TAG = OnlineConfigUClient.class.getName();
    private String mChannel;
    private String mAppkey;

    private UmengOnlineConfigureListener mOnlineConfigureListener = null;

    private static OnlineConfigAgent agent = null;

    /**
     * Length of the default silent period, in seconds, since request times are stored as
     * currentTimeMillis / 1000; it applies until a reply stores an "sp" value.
     */
    private final static long TEN_MINS = 10 * 60;

    private OnlineConfigAgent() {
    }

    /**
     * Creates the single agent lazily; synchronized so that concurrent first calls still share one
     * instance and therefore one listener.
     */
    public static synchronized OnlineConfigAgent getInstance() {
        if (agent == null) {
            agent = new OnlineConfigAgent();
        }
        return agent;
    }

    /**
     * Returns at once, and each call starts a new thread. The listener is therefore called on that
     * worker thread, not on the caller's.
     */
    public void updateOnlineConfig(Context context) {
       try{ 
        if(context==null){
            OnlineConfigLog.e("OnlineConfigAgent", "unexpected null context in updateOnlineConfig");
            return;
        }
        Thread th = new Thread(new UpdateClient(context.getApplicationContext()));
        th.start();
       }catch (Exception e) {
        OnlineConfigLog.e("OnlineConfigAgent", "exception in updateOnlineConfig");
    }
    }

    /**
     * 设置专网参数更新的回调
     *
     * @param listener
     */
    public void setOnlineConfigListener(UmengOnlineConfigureListener listener) {
        // Only one listener is kept, so a new one replaces the previous one.
        mOnlineConfigureListener = listener;
    }

    public void removeOnlineConfigListener() {
        mOnlineConfigureListener = null;
    }

    /*
     * 将参数回调给监听者
     */
    private void onOnlineConfigChanged(JSONObject params) {
        // With no listener the result is dropped. A null argument means no new data, a throttled
        // request or a failed request.
        if (mOnlineConfigureListener != null) {
            mOnlineConfigureListener.onDataReceived(params);
        }
    }

    /**
     * Reads the data version stored by testUpdate from the last reply; it is 0 before any reply,
     * and getQueryStr sends it to the server.
     */
    private long getClientDataVersion(Context context) {
        SharedPreferences onlineSetting = OnlineConfigStoreHelper.getInstance(context)
                .getOnlineSettingPreferences();
        return onlineSetting.getLong("client_data_version", 0);
    }

    private void saveCustomConfig(Context context, OnlineConfigResponse response) {
        // A null or empty data object leaves the previously cached JSON untouched, so
        // getConfigParamsJson keeps returning the older parameters.
        if (response.mParams == null || response.mParams.length() == 0) {
            return;
        }
        SharedPreferences onlineSetting = OnlineConfigStoreHelper.getInstance(context)
                .getOnlineSettingPreferences();
        SharedPreferences.Editor editor = onlineSetting.edit();

        try {
            // Stored as JSON text so that getConfigParamsJson can parse it back into a JSONObject.
            editor.putString("online_config_json_data", response.mParams.toString());
            editor.commit();
            OnlineConfigLog.i("OnlineConfigAgent", "get online setting params: " + response.mParams);
        } catch (Exception e) {
            OnlineConfigLog.d("OnlineConfigAgent", "save online config params", e);
        }
    }

    public void setDebugMode(boolean debug) {
        // The flag is static and global. Besides logging, it also lets testUpdate skip the time
        // throttle when the app itself reports debug.
        OnlineConfigLog.LOG = debug;
    }

    /**
     * Inner class, so the worker can reach the agent's listener and private save methods. One
     * instance performs one check.
     */
    public class UpdateClient extends OnlineConfigUClient implements Runnable {

        Context mContext;

        private OnlineConfigResponse response;

        public UpdateClient(Context context) {
            // Normalised to the application context, whatever context the caller passed.
            mContext = context.getApplicationContext();
        }

        @Override
        public void run() {
            try {
                // The order matters: testUpdate resets and fills response, and doUpdate only reads
                // it. The boolean from testUpdate is not used here.
                testUpdate();
                doUpdate();
            } catch (Exception e) {
                // Any exception from either step still notifies the listener, with null.
                onOnlineConfigChanged(null);
                OnlineConfigLog.d("OnlineConfigAgent", "request online config error", e);
            }
        }

        @Override
        public boolean shouldCompressData() {
            return true;
        }

        private void doUpdate() {
            // Response stays null when the appkey is missing, the call is throttled or execute
            // returned nothing.
            if (response == null) {
                onOnlineConfigChanged(null);
                return;
            }
            if (OnlineConfigLog.LOG)
                OnlineConfigLog.i("OnlineConfigAgent", "response : " + response.mHasUpdate);
            // The decision comes from the response's own flag, which parse sets whenever a "data"
            // object was present.
            if (response.mHasUpdate) {
               
                saveCustomConfig(mContext, response);
                onOnlineConfigChanged(response.mParams);
            } else { // no new setting params;
                onOnlineConfigChanged(null);
            }

        }

        private boolean testUpdate() {
            // Cleared first so that a response from an earlier run can never reach doUpdate.
            response = null;
            if(TextUtils.isEmpty(OnlineConfigDeviceConfig.getAppkey(mContext))){
                OnlineConfigLog.e(OnlineConfigConstants.LOG_TAG, "Appkey is missing ,Please check AndroidManifest.xml");
                return false;
            }
            // The throttle is bypassed only when logging is on and the app reports debug.
            boolean isDebug = (OnlineConfigLog.LOG && OnlineConfigDeviceConfig.isDebug(mContext));
            boolean isReqTimeout = false;
            if (!isDebug) {
                SharedPreferences sp = OnlineConfigStoreHelper.getInstance(mContext)
                        .getOnlineSettingPreferences();
                final long last = sp.getLong("last_request_time", 0);
                final long now = System.currentTimeMillis() / 1000;

                // Example: last = 1000 and now = 1700 with no stored "sp" gives 700 > 600, so a
                // request is sent; at now = 1500, 500 > 600 is false and the method returns false.
                if (now - last > sp.getLong("sp", TEN_MINS)) {
                    // The time is written before the request, so a failed request still waits a
                    // full silent period before the next try.
                    sp.edit().putLong("last_request_time", now).commit();
                    isReqTimeout = true;
                }
            }
            OnlineConfigLog.e(OnlineConfigConstants.LOG_TAG, "isDebug=" + isDebug + ",isReqTimeout=" + isReqTimeout);
            if (!isDebug && !isReqTimeout)
                return false;
            
            OnlineConfigRequest request = new OnlineConfigRequest(mContext);
            response = execute(request, OnlineConfigResponse.class);
            if (response == null) {
                return false;
            }

            SharedPreferences sp = OnlineConfigStoreHelper.getInstance(mContext)
                    .getOnlineSettingPreferences();
            boolean hasUpdate = false;
            // hasUpdate is true only when the server version is strictly newer than the stored
            // one.
            if (response.dataVersion > sp.getLong("client_data_version", 0)) {
                hasUpdate = true;
            }
            SharedPreferences.Editor e = sp.edit();
            // optInt and optLong yield 0 when a key is absent, so a reply without "sp" or a
            // version stores 0 here.
            if (response.silentPeriod >= 0)
                e.putLong("sp", response.silentPeriod);
            if (response.dataVersion >= 0) {
                e.putLong("client_data_version",
                          response.dataVersion);
            }
            // The stored id is preferred by getUmengId on later requests.
            if (response.umengId != null) {
                e.putString("umid", response.umengId);
            }
            e.commit();
            return hasUpdate;
        }
    }

    class OnlineConfigRequest extends OnlineConfigURequest {
        private final String URL = "http://ocx.umeng.com/onlinePara/v1/app/";
        private JSONObject protocol;

        @Override
        public String toGetUrl() {
            return baseUrl;
        }

        public OnlineConfigRequest(Context context) {
            super(null);
            // The encrypted query is built once, here, and appended to the path; toGetUrl just
            // returns it.
            this.baseUrl = URL + getQueryStr(context);
        }

        @Override
        public JSONObject toJson() {
            return protocol;
        }

        /*
        * appkey=**&client_data_version=**&sdk_version=**&sdk_type=**&umeng_id=**&device_id=**&mac_address=**&app_version=**
        */
        private String getQueryStr(Context context) {
            // Builds the plain query, encrypts it with AES/CBC and Base64-encodes the result. The
            // appkey comes from mAppkey when that is non-empty, otherwise from the device config.
            String queryStr = "appkey=";
            String appKey = TextUtils.isEmpty(mAppkey) ? OnlineConfigDeviceConfig.getAppkey(context) : mAppkey;
            queryStr += appKey;
            queryStr += "&client_data_version=" + getClientDataVersion(context);
            queryStr += "&sdk_version=" + OnlineConfigDeviceConfig.getSDKVersion();
            queryStr += "&sdk_type=" + "Android";
            String id = getUmengId(context);
            // Replaced with an empty string so that the query never carries the literal text
            // "null".
            if (id == null) id = "";
            queryStr += "&umeng_id=" + id;
            queryStr += "&device_id=" + OnlineConfigDeviceConfig.getDeviceId(context);
            queryStr += "&mac_address=" + OnlineConfigDeviceConfig.getMac(context);
            queryStr += "&app_version=" + OnlineConfigDeviceConfig.getAppVersionCode(context);

            // Fixed IV and key arrays, passed unchanged to encrypt; each cipher exception below is
            // only logged, which leaves result null.
            byte[] IV = new byte[]{10, 1, 11, 5, 4, 15, 7, 9, 23, 3, 1, 6, 8, 12, 13, 91};
            byte[] key = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00, 0x00};
            byte[] result = null;
            try {
                result = encrypt(IV, key, queryStr.getBytes("UTF-8"));
            } catch (NoSuchAlgorithmException e) {
                OnlineConfigLog.e(TAG, "NoSuchMethodException", e);
            } catch (NoSuchPaddingException e) {
                OnlineConfigLog.e(TAG, "NoSuchPaddingException", e);
            } catch (InvalidKeyException e) {
                OnlineConfigLog.e(TAG, "InvalidKeyException", e);
            } catch (InvalidAlgorithmParameterException e) {
                OnlineConfigLog.e(TAG, "InvalidAlgorithmParameterException", e);
            } catch (IllegalBlockSizeException e) {
                OnlineConfigLog.e(TAG, "IllegalBlockSizeException", e);
            } catch (BadPaddingException e) {
                OnlineConfigLog.e(TAG, "BadPaddingException", e);
            } catch (UnsupportedEncodingException e) {
                OnlineConfigLog.e(TAG, "UnsupportedEncodingException", e);
            }
            try {

                // NO_WRAP keeps the output on one line, since it becomes part of the URL path.
                return Base64.encodeToString(result, Base64.NO_WRAP);
            } catch (Exception e) {

                // Any encoding failure yields a fixed marker string instead of a query, so the
                // request is still sent.
                OnlineConfigLog.e(TAG, "Requst URL base64 encode error", e);
                return "Requst_URL_base64_encode_error";
            }
        }

        /**
         * Prefers the id saved from an earlier reply and falls back to the device exchange
         * identity; it may still return null.
         */
        private String getUmengId(Context context) {
            SharedPreferences sp = OnlineConfigStoreHelper.getInstance(context)
                    .getOnlineSettingPreferences();
            String umid = sp.getString("umid", null);
            if (umid == null)
                umid = OnlineConfigDeviceConfig.getExchangeIdentity(context);
            return umid;
        }

        private byte[] encrypt(byte[] ivBytes, byte[] keyBytes, byte[] textBytes)
                throws UnsupportedEncodingException, NoSuchAlgorithmException,
                NoSuchPaddingException, InvalidKeyException,
                InvalidAlgorithmParameterException, IllegalBlockSizeException,
                BadPaddingException {
            // CBC needs a 16-byte IV, and the key must be 16, 24 or 32 bytes or init throws
            // InvalidKeyException.
            AlgorithmParameterSpec ivSpec = new IvParameterSpec(ivBytes);
            SecretKeySpec newKey = new SecretKeySpec(keyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, newKey, ivSpec);
            // PKCS5 padding rounds the output up to a multiple of 16 bytes: a 100-byte query
            // yields 112 bytes, and a 96-byte one yields 112 as well.
            return cipher.doFinal(textBytes);
        }
    }

    /**
     * 获取缓存参数的json形式
     *
     * @param context
     * @return
     */
    public JSONObject getConfigParamsJson(Context context) {
        // Reads synchronously on the caller's thread and reflects the last saveCustomConfig. It
        // returns null when nothing is cached or when the stored text fails to parse.
        SharedPreferences onlineSetting = OnlineConfigStoreHelper.getInstance(context)
                .getOnlineSettingPreferences();
        JSONObject retVal = null;
        try {
            String data = onlineSetting.getString("online_config_json_data", null);
            if (data == null)
                return null;
            retVal = new JSONObject(data);
        } catch (JSONException e) {
            OnlineConfigLog.d("OnlineConfigAgent", "error in parse json", e);
        }
        return retVal;
    }
}
