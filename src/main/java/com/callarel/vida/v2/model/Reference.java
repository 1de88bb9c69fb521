/*
 * Reads a reference to either a moment or an item inside one, choosing which JSON keys to read
 * from the type string.
 */
package com.callarel.vida.v2.model;

import org.json.JSONObject;

public class Reference {
    public String type;
    public int momentId;
    public int categoryId;
    public int itemId;
    public String name;
    public String imageUrl;

    public Reference(JSONObject json, String type) {
        this.type = type;
        // type must not be null. For "moment", the object's own id is the moment id. For any other
        // type, id is the item id and moment_id names its moment, and the other branch's fields
        // stay 0 or null.
        if (type.equals("moment")) {
            momentId = JsonHelper.getInt(json, "id");
            categoryId = JsonHelper.getInt(json, "category_id");
            name = JsonHelper.getString(json, "name");
        } else {
            momentId = JsonHelper.getInt(json, "moment_id");
            itemId = JsonHelper.getInt(json, "id");
        }
        imageUrl = JsonHelper.getString(json, "image_small");
    }

}
