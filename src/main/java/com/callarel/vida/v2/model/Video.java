/*
 * Parses a video record (ids, playable flag, url_iphone link, creation date) from JSON into a
 * Serializable object; parse returns null when given null.
 */
package com.callarel.vida.v2.model;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

public class Video implements Serializable {
	public int videoId;
	public int userId;
	public boolean playable;
	public String urlIphone;
	public Date createdAt;
	
	public static Video parse(JSONObject obj) {
		if (obj == null) return null;
		
		Video video = new Video();
		video.videoId = JsonHelper.getInt(obj, "id");
		video.userId = JsonHelper.getInt(obj, "user_id");
		video.playable = JsonHelper.getBoolean(obj, "playable");
		video.urlIphone = JsonHelper.getString(obj, "url_iphone");
		video.createdAt = JsonHelper.getDate(obj, "created_at");
		
		return video;
	}
}
