/*
 * Reads a place's local id, remote id and name; the name comes from "remote_poi_name". Photo and
 * MomentEntry each filter places on these fields.
 */
package com.callarel.vida.v2.model;

import java.io.Serializable;

import org.json.JSONObject;

public class Poi implements Serializable {

    public int poiId;
    public int remotePoiId;
    public String name;

    public Poi(JSONObject json) {
        poiId = JsonHelper.getInt(json, "id");
        remotePoiId = JsonHelper.getInt(json, "remote_poi_id");
        name = JsonHelper.getString(json, "remote_poi_name");
    }
}
