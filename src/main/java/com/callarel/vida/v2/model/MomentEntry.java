/*
 * Turns a moment feed entry into a PhotoGrid: the posting user, the moment's counters and title,
 * its activities laid out as photo rows, its tags and its named places. Coordinates of located
 * activities are also collected in two parallel lists.
 */
package com.callarel.vida.v2.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MomentEntry extends PhotoGrid {

    /**
     * lngs and lats are always filled together, so the same index refers to one activity's point.
     */
    public List<Float> lngs = new ArrayList<Float>();
    public List<Float> lats = new ArrayList<Float>();

    public MomentEntry(JSONObject json) {
        users.add(new UserSummary(JsonHelper.getObject(json, "user")));
        // The entry must carry a "moment" object, because its fields are read from it directly.
        JSONObject moment = JsonHelper.getObject(json, "moment");
        this.momentId = moment.optInt("id");
        this.activityCount = moment.optInt("activity_count");
        this.likesCount = moment.optInt("likes_count");
        // The liked flag is read from the outer entry, not from the moment.
        this.liked = json.optBoolean("liked");
        this.title = moment.optString("name");

        List<JSONObject> items = JsonHelper.getObjectList(json, "activities");
        this.rows = new ArrayList<PhotoGridRow>();
        List<ActivityPhoto> photos = new ArrayList<ActivityPhoto>();
        for (JSONObject item : items) {
            ActivityPhoto photo = ActivityPhoto.fromEntry(item);
            // Keeps only latitudes above 0.1; a missing latitude is NaN, which compares false, so
            // it adds no point.
            if (photo.lat > 0.1) {
                this.lngs.add(photo.lng);
                this.lats.add(photo.lat);
            }
            photos.add(photo);
        }
        // Hands all photos, located or not, to layoutRows together with the freshly created row
        // list.
        layoutRows(photos, rows);

        items = JsonHelper.getObjectList(json, "tags");
        if (items != null && !items.isEmpty()) {
            for (JSONObject item: items) {
                this.tags.add(new Tag(item));
            }
        }

        items = JsonHelper.getObjectList(json, "pois");
        if (items != null && !items.isEmpty()) {
            for (JSONObject item: items) {
                Poi poi = new Poi(item);
                // Places without a name are dropped.
                if (!TextUtils.isEmpty(poi.name)) {
                    this.pois.add(poi);
                }
            }
        }
    }

}
