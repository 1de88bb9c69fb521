/*
 * Shows feed groups of photos. Each row is a PhotoGroupView holding a variable number of photo
 * tiles and of tag and POI buttons. bindGroup first resizes both child containers to fit the
 * entry, drawing from or returning to two pools shared by all rows. It then attaches the two click
 * callbacks and binds the entry. A story click logs a tracking event and opens StoryShowActivity,
 * and a like click sends a LikeAdd API request for the moment id it receives.
 */
package com.callarel.vida.v2.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.callarel.debug.DebugLogger;
import com.callarel.util.DeviceUtils;
import com.callarel.vida.v2.activities.StoryShowActivity;
import com.callarel.vida.v2.api.ApiConfig;
import com.callarel.vida.v2.api.ApiRequestTask;
import com.callarel.vida.v2.api.RequestExecutor;
import com.callarel.vida.v2.api.RequestParams;
import com.callarel.vida.v2.auth.ResultCallback;
import com.callarel.vida.v2.model.PhotoGrid;
import com.callarel.vida.v2.widget.FeedsButton;
import com.callarel.vida.v2.widget.ImageTileView;
import com.callarel.vida.v2.widget.PhotoGroupView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PhotoGroupAdapter extends BaseAdapter {
	private Context context;
	private List<PhotoGrid> entries;
	private LinkedList<View> recycledPhotos;
	private LinkedList<View> recycledButtons;

	/**
	 * Receives a story id and starts StoryShowActivity with it under "story_id", after logging the
	 * event.
	 */
	private ResultCallback<Integer> storyClickListener = new ResultCallback<Integer>() {

		@Override
		public void onResult(Integer result) {
			DebugLogger.trackEventWithParams("StoryShow", "from", "feed");
			Intent intent = new Intent(context, StoryShowActivity.class);
			intent.putExtra("story_id", result);
			context.startActivity(intent);
		}
	};
	
	/**
	 * Receives a moment id and sends it as type_id, with type "moment", through the request
	 * executor.
	 */
	private ResultCallback<Integer> likeListener = new ResultCallback<Integer>() {

		@Override
		public void onResult(Integer result) {
			RequestParams params = new RequestParams();
			params.add("type", "moment");
			params.add("type_id", result.intValue());
			RequestExecutor.getInstance().requestApi(
					ApiConfig.ApiType.LikeAdd, params, null, ApiRequestTask.CachePolicy.Normal,
					context);
		}
	};

	public PhotoGroupAdapter(Context context) {
		this.context = context;
		this.entries = new ArrayList<PhotoGrid>();
		this.recycledPhotos = new LinkedList<View>();
		this.recycledButtons = new LinkedList<View>();
	}

	/**
	 * Neither addEntry nor clear redraws, so callers must notify the adapter after changing the
	 * entries.
	 */
	public void addEntry(PhotoGrid entry) {
		entries.add(entry);
	}

	public void clear() {
		entries.clear();
	}

	@Override
	public int getCount() {
		return entries.size();
	}

	@Override
	public Object getItem(int position) {
		return entries.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = new PhotoGroupView(context);
		}

		bindGroup((PhotoGroupView) view, position);
		return view;
	}

	private void bindGroup(PhotoGroupView view, int pos) {
		PhotoGrid entry = entries.get(pos);

		ViewGroup photosContainer = view.getPhotosView();
		int initTimes = photosContainer.getChildCount();
		int loopTimes = entry.countPhotos();
		ImageTileView child;
		// Example: a row holding 9 tiles bound to a 4-photo entry moves 5 tiles into the pool. A
		// later row with no tiles and 6 photos then takes those 5 from the pool and creates 1 new
		// tile.
		if (initTimes <= loopTimes) {
			for (int i = initTimes; i < loopTimes; i++) {
				if (recycledPhotos.isEmpty()) {
					child = new ImageTileView(context);
					photosContainer.addView(child);
				} else {
					photosContainer.addView(recycledPhotos.poll());
				}
			}
		} else {
			for (int i = loopTimes; i < initTimes; i++) {
				int index = photosContainer.getChildCount() - 1;
				recycledPhotos.push(photosContainer.getChildAt(index));
				photosContainer.removeViewAt(index);
			}
		}
		
		// Tags and POIs share one container and one button pool, so the row needs one button per
		// tag plus one per POI. For example, 2 tags and 1 POI give 3 buttons.
		ViewGroup actionContainer = view.getTagsView();
		initTimes = actionContainer.getChildCount();
		loopTimes = entry.tags.size() + entry.pois.size();
		FeedsButton btn;
		if(initTimes <= loopTimes){
			for (int i = initTimes; i < loopTimes; i++) {
				if (recycledButtons.isEmpty()) {
					btn = new FeedsButton(context);
					// New buttons are 25 dp tall and as wide as their content.
					ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT, DeviceUtils.dpToPx(25));
					btn.setLayoutParams(params);
					actionContainer.addView(btn);
				} else {
					actionContainer.addView(recycledButtons.poll());
				}
			}
		}else{
			for (int i = loopTimes; i < initTimes; i++) {
				int index = actionContainer.getChildCount() - 1;
				recycledButtons.push(actionContainer.getChildAt(index));
				actionContainer.removeViewAt(index);
			}
		}
		
		// The listeners are set on every pass because one view serves different entries. Both are
		// shared adapter fields, so the entry tells them apart only through the id they receive.
		view.setListener(likeListener, storyClickListener);
		view.bind(entry);
	}
}
