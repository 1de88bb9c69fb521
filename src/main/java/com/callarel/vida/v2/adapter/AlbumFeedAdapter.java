/*
 * Shows a feed in which every row is an AlbumItemView. Before the row view binds its FeedItem, the
 * inherited pool helpers resize the row's photo, POI and tag containers to that item. Items whose
 * momentId is already present are dropped when added.
 */
package com.callarel.vida.v2.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.callarel.vida.v2.model.FeedItem;
import com.callarel.vida.v2.view.AlbumItemView;

public class AlbumFeedAdapter extends RecyclingFeedAdapter {
	public AlbumFeedAdapter(Context ctx) {
		super(ctx);
	}
	
	/**
	 * Finds duplicates with a linear scan, so adding n items costs up to n²/2 comparisons. It does
	 * not call notifyDataSetChanged, so the caller must refresh the list.
	 */
	public void add(FeedItem model) {
    	for (FeedItem m : models) {
    		if (m.momentId == model.momentId)
    			return;
    	}
    	models.add(model);
    }
	
    public View getView(int pos, View convertView, ViewGroup parent) {
    	View cview = convertView;
    	if (cview == null) {
    		cview = new AlbumItemView(context);		
    	}
    	
    	FeedItem model = models.get(pos);
    	AlbumItemView preview = ((AlbumItemView)cview);
    	
    	// The three container child counts are matched to this model before preview.bind runs on
    	// it.
    	bindTiles(model, preview.getPhotosView());
    	bindPois(model.pois, preview.getPoisView());
    	bindTags(model.tags, preview.getTagsView());
    	
    	preview.bind(model);
    	return cview;
    }
}
