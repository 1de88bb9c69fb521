/*
 * Base for feed adapters: it holds the FeedItem models and three pools of detached child views,
 * for photo tiles, POI chips and tags. Subclasses call the bind helpers from getView. Each helper
 * makes a container's child count equal to the model's count, reusing pooled views or creating new
 * ones, and moves surplus children into its pool. The helpers only adjust counts; they do not set
 * content. Pools belong to one adapter instance, and each pool only feeds its own kind of
 * container.
 */
package com.callarel.vida.v2.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.callarel.util.DeviceUtils;
import com.callarel.vida.v2.model.FeedItem;
import com.callarel.vida.v2.model.Poi;
import com.callarel.vida.v2.model.Tag;
import com.callarel.vida.v2.view.PoiView;
import com.callarel.vida.v2.view.TagView;
import com.callarel.vida.v2.widget.ImageTileView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class RecyclingFeedAdapter extends BaseAdapter{
	protected Context context;
	protected List<FeedItem> models;
	private LinkedList<View> tilePool;
	private LinkedList<View> poiPool;
	private LinkedList<View> tagPool;
	
	public RecyclingFeedAdapter(Context ctx) {
		context = ctx;
		models = new ArrayList<FeedItem>();
		
		// to recycle the view
		tilePool = new LinkedList<View>();
		poiPool = new LinkedList<View>();
		tagPool = new LinkedList<View>();
	}
	
	public void setModels(List<FeedItem> items) {
		// The caller's list is kept by reference, so later add and clear calls act on it directly.
		models = items;
		notifyDataSetChanged();
	}
	
	public void clear() {
		models.clear();
		notifyDataSetChanged();
	}
	
	public boolean isEmpty() {
		return models.isEmpty();
	}
	
	public void add(FeedItem model) {
		// Unlike clear, add does not notify the list.
		models.add(model);
	}
	
	public int getCount() {
		return models.size();
	}

	public Object getItem(int pos) {
		return models.get(pos);
	}

	public long getItemId(int pos) {
		// Ids are positions, not stable identities.
		return pos;
	}

	public View getView(int pos, View convertView, ViewGroup parent) {
		return null;
	}
	
	protected void bindTiles(FeedItem model, ViewGroup tilesView) {
		// Example: 6 tiles with 4 photos runs i=4 and i=5, each detaching the current last child,
		// so 2 go to the pool. A later row with 4 tiles and 7 photos adds 3: two polled, one new.
		int childCount = tilesView.getChildCount();
    	int size = model.countPhotos();
    	if (childCount <= size) {
    		for (int i=childCount; i<size; i++) {
    			if (tilePool.isEmpty()) {
    				tilesView.addView(new ImageTileView(context));
    			} else {
    				tilesView.addView(tilePool.poll());
    			}
    		}
    	} else {
    		for (int i=size; i<childCount; i++) {
    			int last = tilesView.getChildCount()-1;
    			// The child is pushed to the pool and then removed, because a View can have only
    			// one parent before it is added to another container. LinkedList push and poll
    			// both use the head, so the most recently detached view is reused first.
    			tilePool.push(tilesView.getChildAt(last));
    			tilesView.removeViewAt(last);
    		}
    	}
	}
	
	protected void bindPois(List<Poi> pois, ViewGroup poisView) {
		int childCount = poisView.getChildCount();
    	int size = pois.size();
    	if (childCount <= size) {
    		for (int i=childCount; i<size; i++) {
    			if (poiPool.isEmpty()) {
    				PoiView btn = new PoiView(context);
    				// New POI and tag chips wrap their content and are 25dp tall. Pooled chips
    				// keep their existing params.
    				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DeviceUtils.dpToPx(25)); 
    				btn.setLayoutParams(params);
    				poisView.addView(btn);
    			} else {
    				poisView.addView(poiPool.poll());
    			}
    		}
    	} else {
    		for (int i=size; i<childCount; i++) {
    			int last = poisView.getChildCount()-1;
    			poiPool.push(poisView.getChildAt(last));
    			poisView.removeViewAt(last);
    		}
    	}
	}
	
	protected void bindTags(List<Tag> tags, ViewGroup tagsView) {
		int childCount = tagsView.getChildCount();
    	int size = tags.size();
    	if (childCount <= size) {
    		for (int i=childCount; i<size; i++) {
    			if (tagPool.isEmpty()) {
    				TagView btn = new TagView(context);
    				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DeviceUtils.dpToPx(25)); 
    				btn.setLayoutParams(params);
    				tagsView.addView(btn);
    			} else {
    				tagsView.addView(tagPool.poll());
    			}
    		}
    	} else {
    		for (int i=size; i<childCount; i++) {
    			int last = tagsView.getChildCount()-1;
    			tagPool.push(tagsView.getChildAt(last));
    			tagsView.removeViewAt(last);
    		}
    	}
	}
}
