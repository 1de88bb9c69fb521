/*
 * Runs one HTTP request on an executor thread and reports the outcome through a ResponseHandler.
 * run first tries ResponseCache for GET requests under the Normal policy. If the device is online,
 * it then performs either a GET with params in the query string or a POST/PUT with params as a
 * form body. It repeats the attempt on IOException while the RetryPolicy allows. A successful 200
 * GET body is stored back in the cache, and statuses and bodies are dispatched to the handler,
 * which delivers them on the main thread.
 */
package com.callarel.vida.v2.api;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;

import com.callarel.app.DeviceInfo;
import com.callarel.util.NetworkUtil;
import com.callarel.api.RetryPolicy;
import com.callarel.vida.media.IoUtils;
import com.callarel.vida.v2.auth.AuthUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

public class ApiRequestTask implements Runnable{

	/**
	 * NoCache skips both the cache read and the cache write. ForceRefresh skips the read but still
	 * stores a fresh 200 GET, and Normal both reads and writes.
	 */
	public static enum CachePolicy{
		NoCache,
		ForceRefresh,
		Normal,
	}
	
	private final ApiConfig.ApiType api;
	private final String url;
	private final RequestParams params;
	private final ResponseHandler handler;
	private final RetryPolicy retryPolicy;
	
	private final CachePolicy cachePolicy;
	
	/**
	 * Taken from ApiConfig for the api type, so a GET type goes through executeGet and every other
	 * method goes through executePost.
	 */
	private String method;
	
	public ApiRequestTask(ApiConfig.ApiType api, String url, RequestParams params, CachePolicy cache, ResponseHandler handler, RetryPolicy retryPolicy){
		super();
		this.api = api;
		this.url = url;
		this.params = params;
		this.cachePolicy = cache;
		this.handler = handler;
		this.retryPolicy = retryPolicy;
		this.method = ApiConfig.getMethod(api);
	}
	
	@Override
	public void run() {
		// Only a GET under Normal may be answered from the cache. The lookup uses the url without
		// params, the same key executeGet stores under.
		if(method.equals("GET") && cachePolicy == CachePolicy.Normal){
			String json = ResponseCache.getIfFresh(this.url, api);
			if(!TextUtils.isEmpty(json)){
				handler.dispatchResult(200, json);
				return ;
			}
		}
		
		if (NetworkUtil.isConnected()) {
			boolean retry = true;

			for (int retryCount = 0; retry; retryCount++) {
				try {
					// If the thread is interrupted, for example by RequestExecutor.cancelRequests,
					// the task returns without dispatching anything. The handler then gets neither
					// onSuccess, onError nor onComplete.
					if(!Thread.currentThread().isInterrupted()){
						Log.d("sub",api.name());					
						if(method.equals("GET")){
							executeGet();
						}else{
							executePost();
						}						
					}
					return;
				} catch (IOException e) {
					// retryCount + 1 is the number of failed attempts so far. When shouldRetry
					// returns false, the loop ends and falls through to the 600 status.
					retry = retryPolicy.shouldRetry(e, retryCount + 1);
				}
			}
		}
		
		// no network, or retries exhausted
		handler.dispatchStatus(600);
	}
	
	private void executeGet() throws IOException{	    
	    String requestUrl = url;
	    if(params != null){
	        requestUrl += params.toQueryString();	        
	    }
	    
	    HttpURLConnection conn = null;
	    InputStream in = null;
	    
		try{
			URL mURL = new URL(requestUrl);
			conn = (HttpURLConnection) mURL.openConnection();
			
			configureConnection(conn);
			
			conn.setRequestMethod("GET");
			conn.connect();
			int statusCode = conn.getResponseCode();

			// Codes 200 to 203 count as success here, whereas executePost accepts only up to 202.
			// Any other code is forwarded as a bare status with a null body.
			if (statusCode <= 203) {
				in = new BufferedInputStream(conn.getInputStream());
				// configureConnection sends Accept-Encoding gzip, so a gzip-encoded body is
				// unwrapped before reading. Any other encoding is read as it arrives.
				if(!TextUtils.isEmpty(conn.getContentEncoding())
						&& conn.getContentEncoding().equalsIgnoreCase("GZIP")){
					in = new GZIPInputStream(in);
				}
				String content = IoUtils.readString(in);

				// cache
				if(statusCode == HttpURLConnection.HTTP_OK
						&& cachePolicy != CachePolicy.NoCache){
					// Only a 200 response is cached, stored under the url without the appended
					// params.
					ResponseCache.put(url, content);
				}
				
				handler.dispatchResult(statusCode, content);				
			} else {
				handler.dispatchStatus(statusCode);
			}
		}finally{
			IoUtils.closeQuietly(in);
			if(conn != null)
				conn.disconnect();
		}
	}
	
	private void executePost()throws IOException{
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream os = null;
		
		try{
			URL mURL = new URL(url);
			
			conn = (HttpURLConnection) mURL.openConnection();

			configureConnection(conn);
			
			conn.setRequestMethod(method);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.connect();

			os = new BufferedOutputStream(conn.getOutputStream());
			// Params go in the body as url-encoded form data, matching the Content-Type set in
			// configureConnection. The stream is closed before getResponseCode so that the body is
			// complete when the reply is awaited.
			os.write(params.toBytes());
			os.close();
			
			int statusCode = conn.getResponseCode();
			if (statusCode > 202) {
				handler.dispatchStatus(statusCode);
			} else {
				in = new BufferedInputStream(conn.getInputStream());
				if(!TextUtils.isEmpty(conn.getContentEncoding())
						&& conn.getContentEncoding().equalsIgnoreCase("GZIP")){
					in = new GZIPInputStream(in);
				}
				String content = IoUtils.readString(in);
				handler.dispatchResult(statusCode, content);
			}
		}finally{
			IoUtils.closeQuietly(os);
			IoUtils.closeQuietly(in);
			if(conn != null)
				conn.disconnect();
		}
	}
    
	private void configureConnection(HttpURLConnection conn){
		conn.setReadTimeout(10000);
		conn.setConnectTimeout(10000);
		// Disabling HttpURLConnection's own cache leaves ResponseCache as the only place that
		// decides reuse. The read and connect timeouts are 10 seconds each.
		conn.setUseCaches(false);
		
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		conn.setRequestProperty("Accept-Encoding", "gzip");
		conn.setRequestProperty("Accept", "application/json");
		conn.setRequestProperty("Accept-Language", Locale.getDefault().toString());
		// Every request, GET or POST, carries the Authorization header from AuthUtil.
		conn.setRequestProperty("Authorization", AuthUtil.basicAuthHeader());
		conn.setRequestProperty("User-agent", buildUserAgent());
	}
	
	@SuppressLint("DefaultLocale") 
	private String buildUserAgent(){
		// versionCode and versionName are formatted with %s, but sdkVersion uses %d. It must
		// therefore be an integral type, or String.format throws IllegalFormatConversionException.
		return String.format("VidaAPIClient Platform/Android Vida/%s VersionName/%s AndroidSDK/%d Device/%s Lang/%s Country/%s",
				DeviceInfo.versionCode,
				DeviceInfo.versionName+"_"+DeviceInfo.marketName,
				DeviceInfo.sdkVersion,
				DeviceInfo.model,
				Locale.getDefault().getLanguage(),
				Locale.getDefault().getCountry());
	}
}
