/*
 * Holds a user's id, name and avatar file. They are read either from a JSON entry (id, name,
 * avatar_file) or given directly to the second constructor.
 */
package com.callarel.vida.v2.model;

import org.json.JSONObject;

public class UserSummary {

    public int userId;
    public String userName;
    public String avatarFile;

    public UserSummary(JSONObject entry) {
        userId = JsonHelper.getInt(entry, "id");
        userName = JsonHelper.getString(entry, "name");
        avatarFile = JsonHelper.getString(entry, "avatar_file");
    }

    public UserSummary(int userId, String userName, String avatar) {
    	this.userId = userId;
    	this.userName = userName;
    	avatarFile = avatar;
    }

}
