/*
 * Parses audio metadata (id, file name, duration) from JSON into a Serializable object; parse
 * returns null for a null object instead of an empty Audio.
 */
package com.callarel.vida.v2.model;

import java.io.Serializable;

import org.json.JSONObject;

public class Audio implements Serializable {
	public int audioId;
	public String filename;
	public float duration;
	
	public static Audio parse(JSONObject obj) {
		if (obj == null) return null;
		
		Audio audio = new Audio();
		audio.audioId = JsonHelper.getInt(obj, "id");
		audio.filename = JsonHelper.getString(obj, "filename");
		audio.duration = JsonHelper.getFloat(obj, "duration");
		
		return audio;
	}
}
