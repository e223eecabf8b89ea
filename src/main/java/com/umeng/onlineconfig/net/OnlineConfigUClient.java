/*
 * Fetches a remote JSON configuration over HTTP GET and turns it into a response object of the
 * caller's chosen type. execute checks the request method and, for GET, calls httpRequestGet. That
 * method adds any headers stored by setHeader, unwraps a gzip or deflate body, decrypts the bytes
 * with AES/CBC and parses them as UTF-8 JSON. The JSON is then passed to the response class's
 * JSONObject constructor through reflection. Almost every failure is logged and becomes a null
 * result; only an invalid method throws.
 */
package com.umeng.onlineconfig.net;

import com.umeng.onlineconfig.OnlineConfigLog;
import com.umeng.onlineconfig.util.OnlineConfigHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

public class OnlineConfigUClient {
    private static final String TAG = OnlineConfigUClient.class.getName();
    
    
    /**
     * Added to every GET request; null or empty adds nothing. setHeader stores the map reference
     * itself, so later edits to the caller's map affect later requests.
     */
    private Map<String,String> headers;
    
	/**
	 * Returns null when the method is POST, when the fetch fails, or when clazz has no usable
	 * public JSONObject constructor. It also returns null when that constructor throws.
	 */
	public <T extends OnlineConfigUResponse> T execute(OnlineConfigURequest request, Class<T> clazz) {
		
		// The value is trimmed before both the check and the comparisons below, so " GET " is
		// treated as GET.
		String reqMethod = request.getHttpMethod().trim();
		verifyMethod(reqMethod);
		
		JSONObject resJson=null;
		if(OnlineConfigURequest.GET.equals(reqMethod)){
			resJson=httpRequestGet(request.toGetUrl());
		}else if(OnlineConfigURequest.POST.equals(reqMethod)){
			//nothing TODO
		}
		
		if( null == resJson){
			return null;
		}
		try{
			// getConstructor only finds public constructors, so T must declare a public
			// constructor taking a JSONObject. A no-argument constructor is never used here.
			Constructor<T> constructor = clazz.getConstructor(JSONObject.class);
			return constructor.newInstance(resJson);
		}catch ( SecurityException e){
			OnlineConfigLog.e(TAG, "SecurityException",e);
		}catch ( NoSuchMethodException e){
			OnlineConfigLog.e(TAG, "NoSuchMethodException",e);
		}catch ( IllegalArgumentException e){
			OnlineConfigLog.e(TAG, "IllegalArgumentException",e);
		} catch (InstantiationException e) {
			OnlineConfigLog.e(TAG, "InstantiationException",e);
		} catch (IllegalAccessException e) {
			OnlineConfigLog.e(TAG, "IllegalAccessException",e);
		} catch (InvocationTargetException e) {
			OnlineConfigLog.e(TAG, "InvocationTargetException",e);
		}

		return null;
	}
	
	public boolean shouldCompressData(){
		return false;
	}
	
	/**
	 * Reads until end of stream in 16384-byte chunks. On an IOException it logs and returns the
	 * bytes read so far, possibly an empty array, never null.
	 */
	private static byte[] convertStreamToBytes(InputStream is) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] data = new byte[16384];
        int nRead;
        try {
            while ((nRead = is.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }
            buffer.flush();
        } catch (IOException exception) {
            OnlineConfigLog.d(TAG, "IOException,Failed to send message.",exception);
        }

        return buffer.toByteArray();
    }
	
	
	/**
	 * Returns null for a URL shorter than 2 characters, a status other than 200, a missing entity,
	 * or any exception. Decryption and JSON errors land in the general catch. The finally block
	 * shuts down this call's own client, so no connection outlives the request.
	 */
	private JSONObject httpRequestGet(String url) {
	    byte[] IV = new byte[]{0x0A, 0x01, 0x0B, 0x05, 0x04, 0x0F,0x07, 0x09, 0x17, 0x03, 0x01, 0x06, 0x08, 0x0C, 0x0D, 0x5B};
	    byte[] aesKey = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
		// A random number from 0 to 999 that tags this request's log lines, so they can be matched
		// up.
		int logId = new Random().nextInt(1000);
		HttpClient httpclient = null;
		try {
			if ( url.length() <= 1) {
				OnlineConfigLog.e(TAG,logId+":\tInvalid baseUrl.");
				return null;
			}
			
			OnlineConfigLog.i(TAG,logId+":\tget: " + url);
			HttpGet httpget = new HttpGet(url);
			
			if(headers != null && headers.size()>0){
				Set<String> keys = headers.keySet();
				for(String key:keys){
					httpget.addHeader(key, headers.get(key));
				}
			}
			HttpParams httpparams = getHttpParams();
			httpclient = new DefaultHttpClient(httpparams);
			
			HttpResponse response = httpclient.execute(httpget);

			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				OnlineConfigLog.d(TAG,logId+":\tFailed to send message. StatusCode = "
						+ response.getStatusLine().getStatusCode()
						+ OnlineConfigHelper.LINE_SEPARATOR
						+ url);
				return null;
			}
			
			HttpEntity entity = response.getEntity();
			
			 if(entity==null) {
				 return null;
			 }
			 
			 InputStream inputStream=entity.getContent();
	    	 // Only the first Content-Encoding header is checked, ignoring case. Any other value
	    	 // leaves the stream unchanged.
	    	 Header header = response.getFirstHeader("Content-Encoding");  
	         if (header != null && header.getValue().equalsIgnoreCase("gzip")) {   
	        	 OnlineConfigLog.i(TAG, logId+"  Use GZIPInputStream get data....");
	             inputStream=new GZIPInputStream(inputStream);  
	         }else if (header != null && header.getValue().equalsIgnoreCase("deflate")) {
	        	 OnlineConfigLog.i(TAG, logId+"  Use InflaterInputStream get data....");
	             inputStream= new InflaterInputStream(inputStream);
	         }
	         
	         // DECRYPT:
	         String resString = new String( decrypt(IV, aesKey, convertStreamToBytes(inputStream)), "UTF-8");
	         
			OnlineConfigLog.i(TAG,logId+":\tresponse: " + OnlineConfigHelper.LINE_SEPARATOR + resString);
			return new JSONObject(resString);
		}catch (ClientProtocolException e) {
			OnlineConfigLog.d(TAG,logId+":\tClientProtocolException,Failed to send message." + url, e);
			return null;
		}catch (Exception e) {
			OnlineConfigLog.d(TAG, logId+":\tIOException,Failed to send message." + url, e);
			return null;
		}finally {
			if (httpclient != null) httpclient.getConnectionManager().shutdown();
		}
	}

    /**
     * Decrypts the whole body in one doFinal call. With PKCS5 padding, the input length must be a
     * multiple of 16 bytes, and the padding must check out. Otherwise an exception is thrown to
     * the caller.
     */
    private byte [] decrypt(byte[] iv, byte[] key, byte cipherTextIn[]) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException{

        AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);

        SecretKeySpec newKey = new SecretKeySpec(key, "AES");

        // DECRYPTION
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, newKey, ivSpec);
        return cipher.doFinal(cipherTextIn);
    }
	
	/**
	 * Sets a 10 s connect timeout and a 20 s read timeout. The user agent comes from the
	 * http.agent system property.
	 */
	private HttpParams getHttpParams() {
		HttpParams httpparams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpparams, 10000);
		HttpConnectionParams.setSoTimeout(httpparams, 20000);
		HttpProtocolParams.setUserAgent(httpparams,System.getProperty("http.agent"));
		return httpparams;
	}

   
    /**
     * Returns this so calls can be chained, for example new
     * OnlineConfigUClient().setHeader(map).execute(req, Type.class).
     */
    public OnlineConfigUClient setHeader(Map<String, String> headers) {
		this.headers = headers;
		return this;
	}
    
    private void verifyMethod(String httpMethod){
		// The XOR accepts the method only when it matches exactly one of GET and POST. Empty
		// values and anything else throw a RuntimeException.
		if(OnlineConfigHelper.isEmpty(httpMethod)|| !(OnlineConfigURequest.GET.equals(httpMethod.trim())^OnlineConfigURequest.POST.equals(httpMethod.trim()))){
			throw new RuntimeException("验证请求方式失败["+httpMethod+"]");
		}
	}
    
}
