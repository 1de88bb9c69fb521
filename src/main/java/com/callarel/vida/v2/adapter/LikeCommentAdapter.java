/*
 * Lists feed items, each with a strip of thumbnails, one per activity, and reuses thumbnail views
 * across rows. Before each bind the strip is grown or shrunk to the item's activity count, drawing
 * from and returning to one pool that every row shares.
 */
package com.callarel.vida.v2.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.callarel.util.DeviceUtils;
import com.callarel.vida.activity.adapter.BaseItemAdapter;
import com.callarel.vida.v2.model.FeedItem;
import com.callarel.vida.v2.widget.ImageThumbnail;
import com.callarel.vida.v2.widget.LikeCommentView;

import java.util.LinkedList;

public class LikeCommentAdapter extends BaseItemAdapter<FeedItem> {

	private LinkedList<View> recycledViews;


	public LikeCommentAdapter(Context context) {
		super(context);
		this.recycledViews = new LinkedList<View>();
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		if(view == null){
			view = new LikeCommentView(getContext());
		}
		bindThumbs((LikeCommentView) view, pos);
		return view;
	}
	
	private void bindThumbs(LikeCommentView view,int pos){
		FeedItem feed = items.get(pos);
		ViewGroup thumbsContainer = view.getThumbsView();
		int initTimes = thumbsContainer.getChildCount();
		int loopTimes = feed.activities.size();
		// Example: a strip holding 5 thumbnails for an item with 2 activities moves its last 3
		// into the pool. A later strip with 1 child and 4 activities takes those 3 back instead of
		// creating new ones.
		if(initTimes <= loopTimes){
			for (int i = initTimes; i < loopTimes; i++) {
				if(recycledViews.isEmpty()){
					View child = new ImageThumbnail(getContext());
					// New thumbnails are 44 dp square with a 5 dp right gap. Pooled ones keep the
					// params they were created with.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DeviceUtils.dpToPx(44),
							DeviceUtils.dpToPx(44));
					params.rightMargin = DeviceUtils.dpToPx(5);
					child.setLayoutParams(params);
					thumbsContainer.addView(child);
				}else{
					thumbsContainer.addView(recycledViews.poll());
				}
			}
		}else{
			for (int i = loopTimes; i < initTimes; i++) {
				int index = thumbsContainer.getChildCount()-1;
				recycledViews.push(thumbsContainer.getChildAt(index));
				thumbsContainer.removeViewAt(index);
			}
		}
		// bind runs only after the child count matches the number of activities.
		view.bind(pos, feed);
	}

}
