/*
 * Builds request signatures from RequestParams and maps list positions to place categories with
 * display labels.
 */
package com.callarel.vida.v2.api;

import java.util.Arrays;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class SignUtils {
	
	/**
	 * Concatenates appKey, then each name followed by its value in sorted name order, then secret,
	 * and returns the SHA-1 digest as 40 uppercase hex characters. For example, appKey 'k', params
	 * b=2 and a=1, and secret 's' hash the string 'ka1b2s'. A repeated name appears twice, each
	 * time with its first value.
	 */
	public static String sign(String appKey, String secret, RequestParams param){
		String[] keyArray = param.getNames();
		Arrays.sort(keyArray);
		
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(appKey);
		for (String key : keyArray) {
		    stringBuilder.append(key).append(param.getValue(key));
		}		
		stringBuilder.append(secret);
		String codes = stringBuilder.toString();
				
		return new String(Hex.encodeHex(DigestUtils.sha(codes))).toUpperCase();
	}
	
	public static String getCategoryName(ApiCategory api){
		String channel = null;
		// ALL has no case, so it returns null.
		switch(api){
			case FOOD:
				channel = "美食";
				break;
			case TRAVEL:
				channel = "景点/郊游";
				break;
			case HOTEL:
				channel = "酒店";
				break;
			case PLAY:
				channel = "休闲娱乐";
		}
		return channel;
	}
	
	public static ApiCategory categoryOf(int pos){
		ApiCategory[] apis = ApiCategory.values();
		// Indexes by declaration order, so 0 is ALL and 4 is PLAY. Any other position throws
		// ArrayIndexOutOfBoundsException.
		return apis[pos];
	}

	public static enum ApiCategory{
		ALL,
		FOOD,
		TRAVEL,
		HOTEL,
		PLAY
	}
}
