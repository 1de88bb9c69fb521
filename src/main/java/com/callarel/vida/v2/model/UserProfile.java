/*
 * Reads a profile from JSON: the user's id, name, avatar and cover files, counts of moments,
 * followers, followings, likes and comments, and a followed flag.
 */
package com.callarel.vida.v2.model;

import org.json.JSONObject;

public class UserProfile {
    public int momentsCount;
    public int followersCount;
    public int followingsCount;
    public int likesCount;
    public int commentsCount;
    public String avatarFile;
    public String coverFile;
    public int userId;
    public String name;
    public boolean followed;

    public UserProfile(JSONObject obj) {
        momentsCount = JsonHelper.getInt(obj, "moments_count");
        followersCount = JsonHelper.getInt(obj, "followers_count");
        followingsCount = JsonHelper.getInt(obj, "followings_count");
        likesCount = JsonHelper.getInt(obj, "likes_count");
        commentsCount = JsonHelper.getInt(obj, "comments_count");
        avatarFile = JsonHelper.getString(obj, "avatar_file");
        coverFile = JsonHelper.getString(obj, "cover_file");
        userId = JsonHelper.getInt(obj, "id");
        name = JsonHelper.getString(obj, "name");
        // followed is read directly as a JSON boolean, unlike Member, which compares a
        // relationship string.
        followed = JsonHelper.getBoolean(obj, "followed");
    }
}
