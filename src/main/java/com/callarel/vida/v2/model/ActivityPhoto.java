/*
 * Builds ActivityPhoto values from two JSON shapes of an activity. The flat entry shape keeps
 * every field at the top level. The preview shape keeps the moment data and the id at the top
 * level, with image URLs and pixel size under a nested "photo" object. Absent keys fall back to
 * JsonHelper defaults: 0 for ints, an empty string for text and NaN for coordinates.
 */
package com.callarel.vida.v2.model;

import org.json.JSONObject;

public class ActivityPhoto {
    public int photoId;
    public int momentId;

    public String distance;
    public String smallImageUrl;
    public String mediumImageUrl;
    public int activityType;
    public boolean hasAudio;
    public int width;
    public int height;
    public float lng;
    public float lat;

    /**
     * Reads every field from one flat object; a missing "lat" gives NaN, which then fails
     * MomentEntry's lat > 0.1 test.
     */
    public static ActivityPhoto fromEntry(JSONObject json) {
        ActivityPhoto photo = new ActivityPhoto();
        photo.momentId = JsonHelper.getInt(json, "moment_id");
        photo.photoId = JsonHelper.getInt(json, "id");
        photo.smallImageUrl = JsonHelper.getString(json, "image_small");
        photo.mediumImageUrl = JsonHelper.getString(json, "image_medium");
        photo.activityType = JsonHelper.getInt(json, "activity_type");
        photo.width = JsonHelper.getInt(json, "width");
        photo.height = JsonHelper.getInt(json, "height");
        photo.hasAudio = JsonHelper.getBoolean(json, "has_audio");
        photo.lng = JsonHelper.getFloat(json, "lng");
        photo.lat = JsonHelper.getFloat(json, "lat");
        photo.distance = JsonHelper.getString(json, "distance");
        return photo;
    }

    /**
     * Leaves distance null and hasAudio false, because the preview shape is not read for them.
     */
    public static ActivityPhoto fromPreview(JSONObject json) {
        ActivityPhoto photo = new ActivityPhoto();
        photo.momentId = JsonHelper.getInt(json, "moment_id");
        photo.activityType = JsonHelper.getInt(json, "activity_type");
        photo.lng = JsonHelper.getFloat(json, "lng");
        photo.lat = JsonHelper.getFloat(json, "lat");

        // If "photo" is absent this is null, and the four reads from it then give null URLs and -1
        // sizes.
        JSONObject photoJson = JsonHelper.getObject(json, "photo");
        photo.photoId = JsonHelper.getInt(json, "id");
        photo.smallImageUrl = JsonHelper.getString(photoJson, "url_s");
        photo.mediumImageUrl = JsonHelper.getString(photoJson, "url_m");
        photo.width = JsonHelper.getInt(photoJson, "width");
        photo.height = JsonHelper.getInt(photoJson, "height");
        return photo;
    }

}
