/*
 * Feeds two row kinds chosen by getItemViewType: MOMENT_ITEM entries get an AlbumItemView bound
 * through the inherited tile, POI and tag helpers, and all other entries get a LikeCommentView.
 * Before a LikeCommentView is bound, its avatar and thumbnail containers are resized using
 * adapter-level pools. The row reports expansion through expandListener with its position, which
 * splices that entry's children into the model list right after it and refreshes.
 */
package com.callarel.vida.v2.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.callarel.util.DeviceUtils;
import com.callarel.vida.v2.auth.ResultCallback;
import com.callarel.vida.v2.model.FeedItem;
import com.callarel.vida.v2.view.AlbumItemView;
import com.callarel.vida.v2.widget.BorderAvatar;
import com.callarel.vida.v2.widget.ImageThumbnail;
import com.callarel.vida.v2.widget.LikeCommentView;

import java.util.LinkedList;
import java.util.List;

/**
 * Feed adapter with a LikeCommentView plus an AlbumItemView.
 */
public class LikeCommentFeedAdapter extends RecyclingFeedAdapter {
	/**
	 * Each child is inserted at pos+1, which reverses their order: children a, b and c of the
	 * entry at 4 end up as c, b, a at positions 5, 6 and 7. The entry's children field is cleared,
	 * so it no longer holds them.
	 */
	private ResultCallback<Integer> expandListener = new ResultCallback<Integer>() {
		@Override
		public void onResult(Integer pos) {
			if (models.get(pos) == null) {
				return;
			}
			
			List<FeedItem> children = models.get(pos).children;
			models.get(pos).children = null;
			for (FeedItem c : children) {
				models.add(pos+1, c);
			}
			notifyDataSetChanged();
		}};
	
	/**
	 * These pools hold detached avatar and thumbnail views and are shared across every row of this
	 * adapter.
	 */
	private LinkedList<View> avatarPool;
	private LinkedList<View> thumbPool;
	
	public LikeCommentFeedAdapter(Context ctx) {
		super(ctx);
		avatarPool = new LinkedList<View>();
		thumbPool = new LinkedList<View>();
	}
	
	@Override
    public View getView(int pos, View convertView, ViewGroup parent) {
    	View view = convertView;
    	// The type is computed first, and the list recycles views per type, so a non-null
    	// convertView is already the matching class.
    	int viewType = getItemViewType(pos);
    	if (view == null) {
    		switch (viewType) {
    		case 0:
    			view = new LikeCommentView(context);
    			break;
    		case 1:
    			view = new AlbumItemView(context);
    			break;
    		}
    	}
    	
    	switch (viewType) {
		case 0:
			bindLikeComment((LikeCommentView)view, pos);
			break;
		case 1:
			FeedItem model = models.get(pos);
	    	AlbumItemView preview = ((AlbumItemView)view);
	    	bindTiles(model, preview.getPhotosView());
	    	bindPois(model.pois, preview.getPoisView());
	    	bindTags(model.tags, preview.getTagsView());
	    	
	    	preview.bind(model);
	    	break;
		}
    	return view;
    }
	
    private void bindLikeComment(LikeCommentView v, int pos) {
		FeedItem entry = models.get(pos);
		
		ViewGroup avatarsView = v.getAvatarsView();
		int childCount = avatarsView.getChildCount();
    	int size = entry.users.size();
    	// Example: with 2 avatar children and 5 users, three avatars are added, pooled ones first.
    	// With 5 children and 2 users, the last three are detached into the pool, one at a time.
    	if (childCount <= size) {
    		for (int i=childCount; i<size; i++) {
    			if (avatarPool.isEmpty()) {
    				BorderAvatar avatar = new BorderAvatar(context);
    				// Newly created avatars are 40dp square. Pooled avatars keep the params they
    				// already had.
    				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DeviceUtils.dpToPx(40), DeviceUtils.dpToPx(40)); 
    				avatar.setLayoutParams(params);
    				
    				avatarsView.addView(avatar);
    			} else {
    				avatarsView.addView(avatarPool.poll());
    			}
    		}
    	} else {
    		for (int i=size; i<childCount; i++) {
    			int last = avatarsView.getChildCount()-1;
    			avatarPool.push(avatarsView.getChildAt(last));
    			avatarsView.removeViewAt(last);
    		}
    	}
    	
		ViewGroup thumbsView = v.getThumbsView();
    	childCount = thumbsView.getChildCount();
    	size = entry.activities.size();
    	if (childCount <= size) {
    		for (int i=childCount; i<size; i++) {
    			if (thumbPool.isEmpty()) {
    				ImageThumbnail thumb = new ImageThumbnail(context);
    				// Newly created thumbnails are 44dp square with a 5dp right margin.
    				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DeviceUtils.dpToPx(44), DeviceUtils.dpToPx(44)); 
    				params.rightMargin = DeviceUtils.dpToPx(5);
    				thumb.setLayoutParams(params);
    				
    				thumbsView.addView(thumb);
    			} else {
    				thumbsView.addView(thumbPool.poll());
    			}
    		}
    	} else {
    		for (int i=size; i<childCount; i++) {
    			int last = thumbsView.getChildCount()-1;
    			thumbPool.push(thumbsView.getChildAt(last));
    			thumbsView.removeViewAt(last);
    		}
    	}
    	
    	v.bind(pos, entry);
    	// Every row receives the same listener instance, which finds its entry by the position the
    	// row reports.
    	v.setListener(expandListener);
    }
	
	@Override
	public int getViewTypeCount() {
		// Must match the two values getItemViewType returns, 0 and 1.
		return 2;
	}
	
	@Override
	public int getItemViewType(int pos) {
		return models.get(pos).feedType == FeedItem.MOMENT_ITEM ? 1 : 0;
	}
}
