/*
 * Builds Apache HttpClient POST and PUT requests whose body is multipart form data when byte
 * arrays are given, or a URL-encoded form when only name-value pairs are given. Both builders
 * follow the same steps: add an optional Host header, turn each byte array into a file part, add
 * each pair as a UTF-8 text part, and use a MultipartProgressEntity when a ProgressCallback is
 * supplied so byte counts reach the caller while the body is written. Exceptions while building
 * are logged, and the request is returned as far as it got.
 */
package com.callarel.vida.net;

import android.text.TextUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.HashMap;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.protocol.HTTP;

public class MultipartRequests {
	private static final String tag = MultipartRequests.class.getSimpleName();

	/**
	 * Form-only variant: with no byte arrays the body is URL-encoded from nvps, or absent when
	 * nvps is null or empty.
	 */
	public static HttpPost buildPost(String url, String host, List<? extends NameValuePair> nvps) {
		return buildPost(url, host, null, null, null, null, nvps);
	}

	/**
	 * Same as the full overload but with no progress reporting, so the plain MultipartEntity is
	 * used.
	 */
	public static HttpPost buildPost(String url, String host, List<byte[]> datas,
			List<String> postNames, List<String> postFileNames,
			List<String> contentTypes, List<? extends NameValuePair> nvps) {
		return buildPost(url, host, datas, postNames, postFileNames, contentTypes, nvps, null);
	}
	
	public static HttpPost buildPost(String url, String host, List<byte[]> datas,
			List<String> postNames, List<String> postFileNames,
			List<String> contentTypes, List<? extends NameValuePair> nvps,
			final ProgressCallback postCallback)
	{
		HttpPost httpPost = new HttpPost(url);
		// An empty or null host adds no Host header.
		if(!TextUtils.isEmpty(host))
			httpPost.addHeader("Host", host);
		
		try {
	        if (datas != null && datas.size() > 0) {
	        	// The same string goes into the header and the entity, so the delimiters in the
	        	// body match the header; a result such as QWERTYUIOPA becomes --QWERTYUIOPA.
	        	final String boundary = "--" + createBoundary();
	        	httpPost.addHeader("Content-Type", "multipart/form-data;boundary=" + boundary);
				httpPost.addHeader("Connection", "Keep-Alive");
				httpPost.addHeader("Charset", "UTF-8");
				// datas, postNames, postFileNames and contentTypes are parallel lists read by
				// index, so each needs at least as many entries as datas; a shorter one throws
				// inside the try and leaves the request with its headers but no entity.
				HashMap<String, ByteArrayBody> contentBodys = new HashMap<String, ByteArrayBody>();
				
		        for (int i = 0, size = datas.size(); i < size; i++) {
		        	String contentTypeName = contentTypes.get(i);
					if(TextUtils.isEmpty(contentTypeName))
						contentTypeName = "application/octet-stream";
					
					ByteArrayBody contentBody = new ByteArrayBody(datas.get(i), contentTypeName, postFileNames.get(i));
		        	// Parts are keyed by name, so a repeated postName keeps only its last data,
		        	// and parts are added in HashMap order rather than input order.
		        	contentBodys.put(postNames.get(i), contentBody);
		        }
		        // Used for the text parts only; the entity itself is given a null charset.
		        Charset charset = Charset.forName("UTF-8");
		        
		        // With a callback the progress entity passes each running byte count through
		        // unchanged; for example, after a first 2048-byte chunk the callback receives
		        // 2048.
		        if(postCallback != null) {
		        	MultipartProgressEntity multipartContent = new MultipartProgressEntity(HttpMultipartMode.BROWSER_COMPATIBLE, boundary, null,
		        			new MultipartProgressEntity.ProgressListener() {
								@Override
				                public void onProgress(long progress) {
									postCallback.onProgress(progress);
				                }
		        	});

			        for(String postName : contentBodys.keySet())
			        	multipartContent.addPart(postName, contentBodys.get(postName));
				    // Text fields follow the file parts, and each value is encoded as a UTF-8
				    // StringBody under its pair's name.
				    if(nvps != null && nvps.size() > 0) {
					    for(int i = 0, size = nvps.size(); i < size; i++) {
					    	StringBody body = new StringBody(nvps.get(i).getValue(), charset);
					    	multipartContent.addPart(nvps.get(i).getName(), body);
					    }
				    }
				    
				    httpPost.setEntity(multipartContent);
		        }
		        else {
		        	MultipartEntity multipartContent = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, boundary, null);
		        	for(String postName : contentBodys.keySet())
		        		multipartContent.addPart(postName, contentBodys.get(postName));
				    if(nvps != null && nvps.size() > 0) {
					    for(int i = 0, size = nvps.size(); i < size; i++) {
					    	StringBody body = new StringBody(nvps.get(i).getValue(), charset);
					    	multipartContent.addPart(nvps.get(i).getName(), body);
					    }
				    }
				    
				    httpPost.setEntity(multipartContent);
		        }
	        }
	        else if(nvps != null && nvps.size() > 0)
	        	httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		    
		    // Turning off Expect: 100-continue makes the client send the body at once instead of
		    // first waiting for the server's interim reply.
		    httpPost.getParams().setBooleanParameter("http.protocol.expect-continue", false);
	    }
	    catch (Exception e) {
	    	// Any exception, such as a bad index, is only logged; callers get the request back
	    	// without an exception, possibly missing its entity.
	    	android.util.Log.e(tag, e.toString(), e);
	    }
		
	    return httpPost;
	}
	
	/**
	 * Builds an HttpPut the same way the full buildPost builds its POST: same headers, parts,
	 * progress wrapping and fallback to a URL-encoded form.
	 */
	public static HttpPut buildPut(String url, String host, List<byte[]> datas,
			List<String> postNames, List<String> postFileNames,
			List<String> contentTypes, List<? extends NameValuePair> nvps,
			final ProgressCallback postCallback)
	{
		HttpPut httpPut = new HttpPut(url);
		if(!TextUtils.isEmpty(host))
			httpPut.addHeader("Host", host);
		
		try {
	        if (datas != null && datas.size() > 0) {
	        	final String boundary = "--" + createBoundary();
	        	httpPut.addHeader("Content-Type", "multipart/form-data;boundary=" + boundary);
				httpPut.addHeader("Connection", "Keep-Alive");
				httpPut.addHeader("Charset", "UTF-8");
				// The same parallel-list rule applies as in buildPost: entries are read by index
				// up to datas.size(), and duplicate names keep only the last part.
				HashMap<String, ByteArrayBody> contentBodys = new HashMap<String, ByteArrayBody>();
				
		        for (int i = 0, size = datas.size(); i < size; i++) {
		        	String contentTypeName = contentTypes.get(i);
					if(TextUtils.isEmpty(contentTypeName))
						contentTypeName = "application/octet-stream";
					
					ByteArrayBody contentBody = new ByteArrayBody(datas.get(i), contentTypeName, postFileNames.get(i));
		        	contentBodys.put(postNames.get(i), contentBody);
		        }
		        Charset charset = Charset.forName("UTF-8");
		        
		        if(postCallback != null) {
		        	MultipartProgressEntity multipartContent = new MultipartProgressEntity(HttpMultipartMode.BROWSER_COMPATIBLE, boundary, null,
		        			new MultipartProgressEntity.ProgressListener() {
								@Override
				                public void onProgress(long progress) {
									postCallback.onProgress(progress);
				                }
		        	});

			        for(String postName : contentBodys.keySet())
			        	multipartContent.addPart(postName, contentBodys.get(postName));
				    if(nvps != null && nvps.size() > 0) {
					    for(int i = 0, size = nvps.size(); i < size; i++) {
					    	StringBody body = new StringBody(nvps.get(i).getValue(), charset);
					    	multipartContent.addPart(nvps.get(i).getName(), body);
					    }
				    }
				    
				    httpPut.setEntity(multipartContent);
		        }
		        else {
		        	MultipartEntity multipartContent = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, boundary, null);
		        	for(String postName : contentBodys.keySet())
		        		multipartContent.addPart(postName, contentBodys.get(postName));
				    if(nvps != null && nvps.size() > 0) {
					    for(int i = 0, size = nvps.size(); i < size; i++) {
					    	StringBody body = new StringBody(nvps.get(i).getValue(), charset);
					    	multipartContent.addPart(nvps.get(i).getName(), body);
					    }
				    }
				    
				    httpPut.setEntity(multipartContent);
		        }
	        }
	        else if(nvps != null && nvps.size() > 0)
	        	httpPut.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		    
		    // Expect-continue is turned off here as well, so the body follows the headers without
		    // a wait.
		    httpPut.getParams().setBooleanParameter("http.protocol.expect-continue", false);
	    }
	    catch (Exception e) {
	    	android.util.Log.e(tag, e.toString(), e);
	    }
		
	    return httpPut;
	}
	
	/**
	 * Returns 11 letters drawn one by one from A to Z with a new Random on each call, giving 26^11
	 * possible strings; both builders prefix the result with two dashes.
	 */
	public static String createBoundary() {
		StringBuffer result = new StringBuffer();
		String text = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		char[] letters = text.toCharArray();
		Random random = new Random();
		for(int i = 0; i < 11; i++)
			result.append(letters[random.nextInt(letters.length)]);
		return result.toString();
	}
}
