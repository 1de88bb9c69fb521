/*
 * Reads a tag with its type, subscription state and cover, plus the URLs of its recent photos.
 */
package com.callarel.vida.v2.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Tag implements Serializable {
	public int tagId;
    public int tagType;
	public String name;
    public boolean subscribed;
    public int subscriptionCount;
    public String coverFile;
    public List<String> recentPhotoUrls;

    /**
     * Leaves recentPhotoUrls null, unlike the JSON constructor, which always sets a list.
     */
    public Tag() {}

    public Tag(JSONObject json) {
        tagId = JsonHelper.getInt(json, "id");
        tagType = JsonHelper.getInt(json, "tag_type");
        name = JsonHelper.getString(json, "name");
        subscribed = JsonHelper.getBoolean(json, "subscribed");
        subscriptionCount = JsonHelper.getInt(json, "subscription_count");
        coverFile = JsonHelper.getString(json, "cover_file");

        recentPhotoUrls = new ArrayList<String>();
        // Recent photo URLs are only taken when exactly four are given.
        List<JSONObject> recentPhotos = JsonHelper.getObjectList(json, "recent_photos");
        if (recentPhotos != null && recentPhotos.size() == 4) {
            for (JSONObject recentPhoto : recentPhotos) {
                // An entry object without "url" adds an empty string, so the list still ends up
                // with four entries.
                recentPhotoUrls.add(JsonHelper.getString(recentPhoto, "url"));
            }
        }
    }

}
