/*
 * Ordered list of name/value pairs that becomes a URL query string for GET or a form body for
 * POST. SignUtils also reads it to build a signature. Names may repeat, and insertion order is
 * kept.
 */
package com.callarel.vida.v2.api;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class RequestParams {

    private static String charset = "UTF-8";
    protected ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
    
    public void add(String param, String value) {
    	// A pair with a null name or a null value is silently dropped.
    	if (param != null && value != null) {
    		pairs.add(new BasicNameValuePair(param, value));
    	}
    }
    
    public void add(String param, int value) {
    	this.add(param, String.valueOf(value));
    }
    
    public void add(String param, float value) {
    	this.add(param, String.valueOf(value));
    }
    
    public void add(String param, double value) {
    	this.add(param, String.valueOf(value));
    }
    
    /**
     * Add a param and a list of values that must implement toString
     */
    public <T> void add(String param, List<T> valuesList) {
    	// Adds one pair per element under the same name; for example, ids [3, 5] gives
    	// ids=3&ids=5. Elements must be non-null.
    	for(T lv : valuesList){
    		pairs.add(new BasicNameValuePair(param, lv.toString()));
    	}
    }
    
    public String[] getNames(){
    	String[] array = new String[pairs.size()];
    	for (int i=0;i<pairs.size();i++) {
    		BasicNameValuePair pair = pairs.get(i);
    		array[i] = pair.getName();
		}
    	
    	return array;
    }
    
    public String getValue(String key){
    	for(BasicNameValuePair nvp:pairs){
    		// For a repeated name, only the first value is returned.
    		if(nvp.getName().equals(key)){
    			return nvp.getValue();
    		}
    	}
    	
    	return null;
    }
    
    public byte[] toBytes(){
    	// The query string is already percent-encoded ASCII, so the platform default charset
    	// yields the same bytes as UTF-8.
    	return toQueryString().getBytes();
    }
    
    public String toQueryString(){
    	// Form-encodes in UTF-8, so a space becomes '+'. For example, q='a b' and n=2 give
    	// 'q=a+b&n=2'.
    	return URLEncodedUtils.format(pairs, charset);
    }
}
