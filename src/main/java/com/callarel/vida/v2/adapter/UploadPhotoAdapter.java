/*
 * Holds the PhotoDraft items of an upload and edits them by position: tags, description and place,
 * plus removal by media id and collection of media ids. The list and context come from
 * ItemListAdapter, and each row is an UploadItemView bound to its draft and position. None of
 * these methods notifies the list, so the caller refreshes after changes.
 */
package com.callarel.vida.v2.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.callarel.vida.v2.model.PhotoDraft;
import com.callarel.vida.v2.view.UploadItemView;

import java.util.ArrayList;
import java.util.List;

public class UploadPhotoAdapter extends ItemListAdapter<PhotoDraft> {
    
    public UploadPhotoAdapter(Context context) {
        super(context);
    }

    /**
     * Add list of tags to all images
     */
    public void addTagsToAll(List<PhotoDraft.SelectableTag> tags) {
        for (PhotoDraft photo : items) {
            for (PhotoDraft.SelectableTag tag : tags) {
                photo.addTag(tag);
            }
        }
    }

    /**
     * Add list of tags to specific image
     */
    public void addTagsAt(List<PhotoDraft.SelectableTag> tags, int pos) {
        PhotoDraft photo = items.get(pos);
        for (PhotoDraft.SelectableTag tag : tags) {
            photo.addTag(tag);
        }
    }

    /**
     * Add a tag to specific image
     */
    public void addTag(int pos, String content) {
        addTagWithState(pos, content, false);
    }
    
    /**
     * Add a tag to specific image with state
     */
    public void addTagWithState(int pos, String content, boolean selected) {
    	// Appends straight to the draft's tags list instead of going through PhotoDraft.addTag, as
    	// the two bulk methods above do.
    	items.get(pos).tags.add(new PhotoDraft.SelectableTag(content, selected));
    }

    public void setDescription(int pos, String description) {
        // Out-of-range positions are silently ignored here, unlike in the other position-based
        // methods.
        if (isValidPosition(pos)) {
            items.get(pos).description = description;
        }
    }

    /**
     * Set specific location for certain image. Other images without a location
     * whose coordinates match to two decimal places get the same location
     */
    public void setPoi(int pos, PhotoDraft.Spot poi) {
        PhotoDraft selected = items.get(pos);
        selected.spot = poi;
        // Coordinates are scaled by 100 and truncated to int, which keeps two decimals. Example:
        // selected lat 31.2345 gives 3123; another photo at 31.2399 also gives 3123 and matches,
        // while one at 31.2401 gives 3124 and does not. Latitude and longitude must both match.
        int sLat = (int) (selected.lat * 100.0F), sLng = (int) (selected.lng * 100.0F);
        PhotoDraft photo;
        for (int i = 0; i < items.size(); i++) {
            if (pos == i) continue;
            photo = items.get(i);
            // Photos that already have a spot keep it.
            if (photo.spot == null) {
                int eLat = (int) (photo.lat * 100.0F), eLng = (int) (photo.lng * 100.0F);
                if (eLat == sLat && eLng == sLng) {
                    photo.spot = poi;
                }
            }
        }
    }

    public void removePhotoById(int id) {
        for (int i = 0; i < items.size(); i++) {
            // After a removal the index steps back, so the element that moved into slot i is
            // checked too; every draft with that id is removed.
            if (items.get(i).mediaId == id)
                items.remove(i--);
        }
    }

    public ArrayList<Integer> getPhotoIds() {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (PhotoDraft photo : items) {
            // Only positive ids are collected, so drafts with a mediaId of 0 or less are left out.
            if (photo.mediaId > 0) {
                ids.add(photo.mediaId);
            }
        }
        return ids;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UploadItemView view;

        if (convertView == null) {
            view = new UploadItemView(context);
        } else {
            // Only UploadItemView rows are created here, so a recycled view can be cast directly.
            view = (UploadItemView) convertView;
        }
        
        PhotoDraft photo = items.get(position);
        view.bind(photo, position);

        return view;
    }

    private boolean isValidPosition(int idx) {
        return idx >= 0 && idx < items.size();
    }
}
