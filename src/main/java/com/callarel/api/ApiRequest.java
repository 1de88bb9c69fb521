/*
 * Runs one api call and later hands its outcome to a callback. execute() may first answer from
 * ApiCache when cache control is Normal; otherwise it sends the HTTP request through
 * HttpURLConnection, retrying as RetryPolicy allows, and stores the parsed JsonResponse and the
 * status code in fields. deliver() reads only those fields to pick which ApiCallback method to
 * call, so it gives a meaningful result only after execute() has finished.
 */
package com.callarel.api;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.callarel.app.DeviceInfo;
import com.callarel.util.NetworkUtil;
import com.callarel.vida.R;
import com.callarel.vida.VidaApp;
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

/**
 * the request object to api service
 *
 */
public class ApiRequest {

    /**
     * cache control for request
     */
    public static enum CacheControl {
        /**
         * NoCache neither reads nor writes ApiCache; ForceRefresh skips the read but still stores
         * a 200 body; Normal reads first and stores a 200 body.
         */
        NoCache, ForceRefresh, Normal
    }

    private String url;
    private ApiConfig.Endpoint api;
    private RequestParams params;
    private ApiCallback handler;
    private CacheControl cacheControl;
    private JsonResponse response;
    /**
     * Holds the HTTP status of the last attempt, HTTP_OK for a cache hit, or -1 when offline or
     * when retries stop; deliver() branches on it.
     */
    private int statusCode;
    private RetryPolicy retryPolicy;
    
    /**
     * 
     * @param api	the endpoint of the api
     * @param url	the url of the request
     * @param params	the parameters of the request
     * @param handler	the handler to receive the callback from the request
     * @param cacheControl the cache control enum
     */
    public ApiRequest(ApiConfig.Endpoint api, String url, RequestParams params,
                      ApiCallback handler, CacheControl cacheControl) {
        this.api = api;
        this.url = url;
        this.params = params;
        this.handler = handler;
        this.cacheControl = cacheControl;
        this.retryPolicy = new RetryPolicy(2);
    }

    public String getUrl() {
        return url;
    }

    /**
     * execute the request
     */
    public void execute() {
        if (cacheControl == CacheControl.Normal) {
            String res = ApiCache.read(url, api);
            if (res != null) {
                // If the cached text parses to null, the cache entry is ignored and the request
                // goes to the network.
                response = JsonResponse.parse(res);
                if (response != null) {
                    statusCode = HttpURLConnection.HTTP_OK;
                    return;
                }
            }
        }

        // Without a connection no attempt is made, and -1 makes deliver() report an error.
        if (!NetworkUtil.isConnected()) {
            statusCode = -1;
            return;
        }

        boolean isRetry = true;
        int retryCount = 0;
        
        while (isRetry) {
        	try {
        		String res = sendHttpRequest(url, params, ApiConfig.getMethod(api));
                // statusCode was just set by sendHttpRequest, so only 200 bodies are cached, and
                // never under NoCache.
                if (cacheControl != CacheControl.NoCache && statusCode == HttpURLConnection.HTTP_OK) {
                    ApiCache.put(url, res);
                }
                response = JsonResponse.parse(res);
                return;
        	} catch (IOException e) {
        		// The count is incremented before the policy sees it, so the first failure reaches
        		// the policy as attempt 1.
        		isRetry = retryPolicy.shouldRetry(e, ++retryCount);
        	} catch (NullPointerException e) { // catch NPE in HttpClient 
        		// A NullPointerException from the HTTP stack is wrapped as an IOException so the
        		// same retry decision applies to it.
        		isRetry = retryPolicy.shouldRetry(new IOException("NPE in HttpClient from " + e.getMessage()), ++retryCount);
        	}
        }
        
        // Reached only when the policy stops retrying; this overwrites any status code left by a
        // failed attempt.
        statusCode = -1;
    }

    /**
     * deliver the result 
     */
    public void deliver() {
        // With no handler the outcome is dropped. Status 200 and below, including cache hits, go
        // to onSuccess; anything above, such as 204 or 404, goes to onStatusResponse with whatever
        // response was parsed.
        if (handler != null) {
        	// 1. deliver the error response by error handler - no connection or retries exhausted
            if (statusCode < 0) {
                handler.onError(api, VidaApp.getAppResources().getString(R.string.server_error));
            // 2. deliver the success response by success handler
            } else if (statusCode <= 200) {
                handler.onSuccess(api, response);
            // 3. deliver other status codes by status response handler
            } else {
                handler.onStatusResponse(api, statusCode, response);
            }
        }
    }

    private String sendHttpRequest(String url, RequestParams params, String method) throws IOException {
    	// For GET the encoded params are appended straight after the url text, with no separator
    	// added here; other methods send them in the body.
    	String getUrl = method.equals("GET") && params != null ? url + params.encode() : url;
        URL connectUrl = new URL(getUrl);
        HttpURLConnection conn = (HttpURLConnection) connectUrl.openConnection();
        // Both timeouts are 10 seconds.
        conn.setReadTimeout(10000);
        conn.setConnectTimeout(10000);
        conn.setRequestMethod(method);
        conn.setUseCaches(false);
        if (!method.equals("GET")) {
            conn.setDoInput(true);
            conn.setDoOutput(true);
        }
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestProperty("Accept-Encoding", "gzip");
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Accept-Language", Locale.getDefault().toString());
        conn.setRequestProperty("Authorization", AuthUtil.basicAuthHeader());
        conn.setRequestProperty("User-agent", getUserAgent());
    	conn.connect();
    	
    	// The body is written after connect() and before getResponseCode(), which waits for the
    	// server's reply.
    	if (!method.equals("GET") && params != null) {
    		// write params into the output stream
            OutputStream out = new BufferedOutputStream(conn.getOutputStream());
            out.write(params.toBytes());
            out.close();
    	}
    	
        this.statusCode = conn.getResponseCode();
        
        String actual = null;
        
        // The body is read only for statuses below 400; for 400 and above this returns null.
        if (this.statusCode < 400) {
            InputStream is = new BufferedInputStream(conn.getInputStream());
            try {
                // The stream is unwrapped as gzip only when the server reports that encoding.
                if (!TextUtils.isEmpty(conn.getContentEncoding())) {
                    if (conn.getContentEncoding().equalsIgnoreCase("gzip")) {
                        is = new GZIPInputStream(is);
                    }
                }
                actual = IoUtils.readStream(is);
            } catch (IOException e) {
                conn.disconnect();
                throw e;
            } finally {
                is.close();
            }
        }
        
        conn.disconnect();

        return actual;
    }

    /**
     * Builds the User-agent header from DeviceInfo fields and the default locale, joining the
     * version name and market name with an underscore.
     */
    @SuppressLint("DefaultLocale")
    public static String getUserAgent() {
        return String.format(
                "VidaAPIClient Platform/Android Vida/%s VersionName/%s AndroidSDK/%d Device/%s Lang/%s Country/%s",
                DeviceInfo.versionCode, DeviceInfo.versionName + '_' + DeviceInfo.marketName,
                DeviceInfo.sdkVersion, DeviceInfo.model, Locale.getDefault().getLanguage(),
                Locale.getDefault().getCountry());
    }

}
