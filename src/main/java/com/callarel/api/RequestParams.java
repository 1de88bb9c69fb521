package com.callarel.api;

import java.util.ArrayList;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * the parameters to the request
 *
 */
public class RequestParams {
	
	private static String charset = "UTF-8";
	
	// params in key value pair
	protected ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();

	public void add(String name, String value) {
		// A null name or value is dropped without notice rather than encoded.
		if ((name != null) && (value != null)) 
			pairs.add(new BasicNameValuePair(name, value));
	}
	
	public byte[] toBytes() {
		// encode() yields percent-encoded ASCII, so the default charset used by getBytes() gives
		// the same bytes.
		return encode().getBytes();
	}
	
	/**
	 * get the url-encoded form of the parameters
	 */
	public String encode() {
		return URLEncodedUtils.format(pairs, charset);
	}
}
