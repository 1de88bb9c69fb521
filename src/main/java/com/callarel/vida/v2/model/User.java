/*
 * Parses a user from JSON into a Serializable object, returning null for a null object. Besides
 * the plain fields it derives followingLimited and likedAt.
 */
package com.callarel.vida.v2.model;

import java.io.Serializable;
import java.util.Date;

import com.callarel.util.DateUtils;

import org.json.JSONObject;

public class User implements Serializable {
	public int userId;
	public String name;
	public String avatarFile;
	public String coverFile;
	public Date createdAt;
	public boolean followingLimited;
	public Date lastPostAt;
	public String photo;
    public int momentsCount;
    public int likesCount;
    public String likedAt;

	
	public static User parse(JSONObject obj) {
		if (obj == null) return null;
		
		User user = new User();
		user.userId = JsonHelper.getInt(obj, "id");
		user.name = JsonHelper.getString(obj, "name");
		user.avatarFile = JsonHelper.getString(obj, "avatar_file");
		user.coverFile = JsonHelper.getString(obj, "cover_file");
		user.createdAt = JsonHelper.getDate(obj, "created_at");
		// following_limited arrives as a number, and only 1 counts as true.
		user.followingLimited = JsonHelper.getInt(obj, "following_limited") == 1;
		user.lastPostAt = JsonHelper.getDate(obj, "last_post_at");
		user.photo = JsonHelper.getString(obj, "photo");
        user.momentsCount = JsonHelper.getInt(obj, "count_moments");
        user.likesCount = JsonHelper.getInt(obj, "count_likes");
        // likedAt holds relative text built from liked_at, not a Date.
        user.likedAt = DateUtils.timeAgoFromNow(JsonHelper.getDate(obj, "liked_at"));
		
		return user;
	}
}
