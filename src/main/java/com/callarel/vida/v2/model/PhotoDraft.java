/*
 * Holds a photo being prepared on the device: a random local id, picture metadata, optional audio
 * and location, a chosen spot and a list of selectable tags. A draft can start empty or from a
 * gallery element, and addTag keeps tag names unique.
 */
package com.callarel.vida.v2.model;

import com.callarel.util.DeviceUtils;
import com.callarel.vida.v2.activities.GalleryActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PhotoDraft {
	public String localId;
	public String md5;
	public String momentId;
	public String description;
	public String audioPath;
	public float lat;
	public float lng;
	public float audioLength;

	public int mediaId;
    public int orientation;
	public String imageUrl;
	public Date takenAt;
	public int width;
	public int height;
	
	/**
	 * Created empty by the no-argument constructor, which the gallery constructor also runs first.
	 */
	public List<SelectableTag> tags;
	public Spot spot;
	
	public static class SelectableTag {
		public String tagName;
		public boolean selected;
		
		public SelectableTag(String tagName, boolean selected) {
			this.tagName = tagName;
			this.selected = selected;
		}
		
		public SelectableTag(SelectableTag tag) {
			this.tagName = tag.tagName;
			this.selected = tag.selected;
		}
	}
	
	public static class Spot {
		public int spotId;
		public float lat;
		public float lng;
		public String title;
		public String category;
	}
	
	public PhotoDraft() {
		this.tags = new ArrayList<SelectableTag>();
		// Each draft gets a fresh UUID as its localId.
		this.localId = DeviceUtils.randomUuid();
	}
	
	/**
	 * Copies the media id, orientation, file path and time taken from the gallery element.
	 */
	public PhotoDraft(GalleryActivity.PhotoElement element) {
        this();
        this.mediaId = element.id;
        this.orientation = element.orientation;
		this.imageUrl = element.path;
		this.lng = element.latitude;
		this.lat = element.longitude;
		this.takenAt = element.dateTaken;
	}
	
	/**
	 * Skips a tag whose name is already present, comparing names case-sensitively. Otherwise it
	 * stores a copy, so later changes to the caller's object do not reach the draft.
	 */
	public void addTag(SelectableTag tag) {
		for (SelectableTag t : this.tags) {
			if (t.tagName.equals(tag.tagName)) {
				return;
			}
		}
		this.tags.add(new SelectableTag(tag));
	}
	
}
