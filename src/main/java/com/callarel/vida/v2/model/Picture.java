/*
 * Reads an image record with three sized URLs and its pixel size; fromJson returns null for a null
 * object, and Photo stores that null as its picture.
 */
package com.callarel.vida.v2.model;

import java.io.Serializable;

import org.json.JSONObject;

public class Picture implements Serializable {
	public int pictureId;
	public String largeUrl;
	public String mediumUrl;
	public String thumbUrl;
	public int height;
	public int width;

	public static Picture fromJson(JSONObject json) {
            if (json == null) return null;

            Picture picture = new Picture();
        	picture.pictureId = JsonHelper.getInt(json, "id");
        	// url_l, url_m and url_s map to the large, medium and thumbnail URLs.
        	picture.largeUrl = JsonHelper.getString(json, "url_l");
            picture.mediumUrl = JsonHelper.getString(json, "url_m");
            picture.thumbUrl = JsonHelper.getString(json, "url_s");
            picture.height = JsonHelper.getInt(json, "height");
            picture.width = JsonHelper.getInt(json, "width");
            return picture;
    }
}
