/*
 * Serializable record of one photo entry that MomentUploadTask reads from an activity file; its
 * uploadState chooses the request, with 0 meaning add, 1 update and 2 remove. The PhotoDraft
 * constructor always starts at state 0 and copies the draft's fields.
 */
package com.callarel.vida.upload;

import com.callarel.vida.v2.auth.ConvertUtil;
import com.callarel.vida.v2.model.PhotoDraft;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PhotoData implements Serializable {

    public String id;
    public String activityId;
    public String description;
    public String md5;
    public Date takingTime;
    public int rotation;
    public int fileSize;
    public float longitude;
    public float latitude;
    public String filterInfo;
    public float audioDuration;
    public String tags;
    public int uploadState;
    public int sortOrder;

    public int poiId;
    public String poiName;
    public float poiLongitude;
    public float poiLatitude;
    public String poiType;

    public PhotoData(PhotoDraft draft) {
        uploadState = 0;
        sortOrder = 0;
        id = draft.localId;
        activityId = draft.momentId;
        description = draft.description;
        md5 = draft.md5;
        takingTime = draft.takenAt;
        rotation = draft.width;
        fileSize = draft.height;
        longitude = draft.lat;
        latitude = draft.lng;
        audioDuration = draft.audioLength;

        // Only tags marked selected are kept, joined into one string by ConvertUtil.joinStrings;
        // with none selected, the list passed is empty.
        List<String> tagNames = new ArrayList<String>();
        for (PhotoDraft.SelectableTag tag : draft.tags) {
            if (tag.selected) {
                tagNames.add(tag.tagName);
            }
        }
        tags = ConvertUtil.joinStrings(tagNames);

        // Without a spot, poiId stays 0, so the add request omits every poi_ parameter.
        if (draft.spot != null) {
            poiId = draft.spot.spotId;
            poiName = draft.spot.title;
            poiLongitude = draft.spot.lng;
            poiLatitude = draft.spot.lat;
            poiType = draft.spot.category;
        }
    }
}
