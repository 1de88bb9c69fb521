/*
 * Serializable record of a moment's fields that MomentUploadTask sends to the moment update
 * endpoint; it is built from a NamedItem for an existing entry, or with only a new random id.
 */
package com.callarel.vida.upload;

import com.callarel.util.DeviceUtils;
import com.callarel.vida.v2.model.NamedItem;

import java.io.Serializable;

public class MomentData implements Serializable {

    public String id;
    public String name;
    public int nameUnique;
    public String activityIds;
    public String category;
    public String description;
    public String share;

    public MomentData(NamedItem item) {
        id = item.getEntryId();
        activityIds = item.activityIds;
        name = item.name;
        description = item.description;
        share = item.shareTo;
    }

    public MomentData() {
        id = DeviceUtils.randomUuid();
    }
}
