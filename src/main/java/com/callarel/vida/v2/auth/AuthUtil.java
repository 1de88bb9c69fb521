/*
 * Stores a signed-in user's session from a login response and builds the Basic authorization
 * header from the stored token and secret. saveUser writes everything to SessionStore before it
 * notifies VidaApp, and basicAuthHeader reads the values back from SessionStore.
 */
package com.callarel.vida.v2.auth;

import android.util.Base64;

import com.callarel.vida.VidaApp;
import com.callarel.vida.v2.config.SessionStore;
import com.callarel.vida.v2.model.JsonHelper;

import org.json.JSONObject;

public class AuthUtil {

	static public boolean saveUser(JSONObject json) {
		// Save credentials first
		String token = JsonHelper.getString(json, "token");
		String secret = JsonHelper.getString(json, "secret");
		// Token and secret are written before any profile field, and before subscribeToPush and
		// onSignedIn run.
		SessionStore.saveCredentials(token, secret);
		
		// Get and save user data from response
		SessionStore.saveUserId(JsonHelper.getInt(json, "id"));
		SessionStore.saveUserName(JsonHelper.getString(json, "name"));
		SessionStore.saveUserAvatar(JsonHelper.getString(json, "avatar"));
		SessionStore.saveUserCover(JsonHelper.getString(json, "cover_file"));
		SessionStore.saveVendors(JsonHelper.getObjectList(json, "vendors"));
		
		int firstTime = JsonHelper.getInt(json, "first_time");
		
		// Subscribe to push notifications
		VidaApp.getInstance().subscribeToPush();
		
		VidaApp.getInstance().onSignedIn();
		
		// Only a first_time value of exactly 1 counts as a first sign-in.
		return firstTime == 1;
	}
	
	public static String basicAuthHeader () {
		String cred = SessionStore.getToken() + ":" + SessionStore.getSecret();
		// URL_SAFE encodes with '-' and '_' instead of '+' and '/', and NO_WRAP keeps the header
		// value on one line.
		String basic = Base64.encodeToString(cred.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
		return "Basic " + basic;
	}
	
}
