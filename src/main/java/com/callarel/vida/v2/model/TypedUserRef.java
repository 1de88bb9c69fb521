/*
 * Pairs a user's id, name and avatar file read from JSON with an int type supplied by the caller,
 * which the JSON itself does not carry.
 */
package com.callarel.vida.v2.model;

import org.json.JSONObject;

public class TypedUserRef {

    public int type;

    public int userId;
    public String name;
    public String avatarFile;

    public TypedUserRef(JSONObject entry, int type) {
        this.type = type;
        this.userId = JsonHelper.getInt(entry, "id");
        this.name = JsonHelper.getString(entry, "name");
        this.avatarFile = JsonHelper.getString(entry, "avatar_file");
    }
}
