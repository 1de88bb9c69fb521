/*
 * Holds a business for display. It is built either fully from JSON, or as a stub from ids and a
 * preformatted distance that update later fills from a details object. Both JSON paths round
 * avg_rating to an int. Both also build displayName by appending the branch in parentheses, so
 * Cafe and Central give Cafe(Central).
 */
package com.callarel.vida.v2.model;

import android.text.TextUtils;

import com.callarel.util.DeviceUtils;
import com.callarel.vida.v2.auth.ConvertUtil;

import java.util.List;

import org.json.JSONObject;

public class Business {

	public int businessId;
	
	public int poiId;
	
	public String name;
	
	public String branchName;
	
	public String displayName;
	
	public float latitude;
	
	public float longitude;
	
	public int avgRating;
	
	public String distance;
	
	public String photoUrl;
	
	public String categoriesText;
	
	public Business(JSONObject obj) {
		businessId = JsonHelper.getInt(obj, "business_id");
		name = JsonHelper.getString(obj, "name");
		branchName = JsonHelper.getString(obj, "branch_name");
		latitude = JsonHelper.getFloat(obj, "latitude");
		longitude = JsonHelper.getFloat(obj, "longitude");
		// Rounds the float rating to the nearest int: 3.5 gives 4 and 3.4 gives 3.
		avgRating = Math.round(JsonHelper.getFloat(obj, "avg_rating"));
		photoUrl = JsonHelper.getString(obj, "photo_url");
		// distance arrives as an int and is kept only in its formatted text form.
		int distanceValue = JsonHelper.getInt(obj, "distance");
		distance = DeviceUtils.formatDistance(distanceValue);
		List<String> categories = JsonHelper.getStringList(obj, "categories");
		categoriesText = ConvertUtil.joinStrings(categories);
		
		displayName = name;
		if (!TextUtils.isEmpty(branchName)) {
			displayName += "(" + branchName + ")";
		}
	}
	
	/**
	 * Stub for a business known only by ids; poiId is set only here, while the JSON constructor
	 * leaves it 0.
	 */
	public Business(int businessId, int poiId, String distance) {
		this.businessId = businessId;
		this.poiId = poiId;
		this.distance = distance;
	}
	
	public void update(JSONObject obj) {
		name = JsonHelper.getString(obj, "name");
		branchName = JsonHelper.getString(obj, "branch_name");
		latitude = JsonHelper.getFloat(obj, "latitude");
		longitude = JsonHelper.getFloat(obj, "longitude");
		avgRating = Math.round(JsonHelper.getFloat(obj, "avg_rating"));
		photoUrl = JsonHelper.getString(obj, "photo_url");
		// Unlike the constructor, update reads categories as objects and joins them with
		// joinJsonObjects. It leaves businessId, poiId and distance untouched.
		List<JSONObject> categories = JsonHelper.getObjectList(obj, "categories");
		categoriesText = ConvertUtil.joinJsonObjects(categories);
		
		displayName = name;
		if (!TextUtils.isEmpty(branchName)) {
			displayName += "(" + branchName + ")";
		}
	}
	
}
