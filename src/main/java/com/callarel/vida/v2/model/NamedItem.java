/*
 * Holds a named item whose entry id is either a random UUID for a new local item or the server's
 * numeric id as text.
 */
package com.callarel.vida.v2.model;

import com.callarel.util.DeviceUtils;

import org.json.JSONObject;

public class NamedItem {
    private String entryId;
    public String name;
    public String activityIds;
    public String shareTo;
    public String description;

    public NamedItem() {
        this(DeviceUtils.randomUuid());
    }

    public NamedItem(JSONObject json) {
        // A missing "id" gives "0", and a null object gives "-1".
        this(String.valueOf(JsonHelper.getInt(json, "id")));
        name = JsonHelper.getString(json, "name");
    }

    public NamedItem(String entryId) {
        this.entryId = entryId;
    }

    public String getEntryId() {
        return entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

}
