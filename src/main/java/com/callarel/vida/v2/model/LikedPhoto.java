/*
 * Holds one like on a photo. The liker is read from the same object, not a nested one, and the
 * slash-formatted like time is turned into relative text.
 */
package com.callarel.vida.v2.model;

import com.callarel.util.DateUtils;

import org.json.JSONObject;

public class LikedPhoto {
    public UserSummary user;
    public String photo;
    public String likedAt;

    public LikedPhoto(JSONObject json) {
        user = new UserSummary(json);
        photo = JsonHelper.getString(json, "photo");
        likedAt = DateUtils.timeAgoFromNow(DateUtils.parseSlashDate(JsonHelper.getString(json, "liked_at")));
    }
}
