/*
 * Builds a member list entry from JSON with counts, relationship and the medium image URL of the
 * member's last photo. The inner LastPhoto reads the nested last_photo object, but only its
 * imageUrl is kept.
 */
package com.callarel.vida.v2.model;

import org.json.JSONObject;

public class Member {
    public int userId;
    public String name;
    public String avatarFile;
    public int momentsCount;
    public String lastPhotoUrl;
    public int receivedLikesCount;
    public boolean followedBy;

    public Member(JSONObject entry) {
        userId = JsonHelper.getInt(entry, "id");
        name = JsonHelper.getString(entry, "name");
        avatarFile = JsonHelper.getString(entry, "avatar_file");
        momentsCount = JsonHelper.getInt(entry, "moments_count");
        receivedLikesCount = JsonHelper.getInt(entry, "received_likes_count");
        // followedBy is true only when relationship is exactly followed_by; any other value gives
        // false.
        followedBy = "followed_by".equals(JsonHelper.getString(entry, "relationship"));

        JSONObject photoObj = JsonHelper.getObject(entry, "last_photo");
        LastPhoto lastPhoto = new LastPhoto(photoObj);
        lastPhotoUrl = lastPhoto.imageUrl;
    }

    private class LastPhoto {
        public String imageUrl;
        public int width;
        public int height;

        public LastPhoto(JSONObject entry) {
            imageUrl = JsonHelper.getString(entry, "image_medium");
            width = JsonHelper.getInt(entry, "width");
            height = JsonHelper.getInt(entry, "height");
        }
    }
}
