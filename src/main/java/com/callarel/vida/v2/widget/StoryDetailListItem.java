/*
 * Renders one row of a story detail list, showing exactly one of four sections for a
 * StoryDetailActivity.ListItem: a date header, a place, an end marker or a strip of up to three
 * photos. bind() hides all sections, then picks one by priority: date, place, end flag, photos.
 * For photos it builds a fresh StoryDetailListSubItem and passes on the Handler set through
 * setHandler, so photo taps reach the caller.
 */
package com.callarel.vida.v2.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callarel.util.DateUtils;
import com.callarel.vida.R;
import com.callarel.vida.v2.activities.StoryDetailActivity;
import com.callarel.vida.v2.model.Photo;
import com.callarel.vida.v2.view.PoiView;

public class StoryDetailListItem extends LinearLayout {
	
	private LayoutInflater inflater;
	private View contentView;
	private Context context;
	private View dateLayout;
	private TextView dateText;
	private View poiLayout;
	private PoiView poiName;
	private LinearLayout imagesLayout;
	private View endView;
	
	private StoryDetailActivity.ListItem item;
	private Handler handler;
	
	public StoryDetailListItem(Context context) {
		super(context);
		init(context);
	}

	public StoryDetailListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context) {
		this.context = context;
		
		inflater = LayoutInflater.from(context);
		contentView = inflater.inflate(R.layout.v2_story_detail_item, null);
		dateLayout = contentView.findViewById(R.id.v2_story_detail_item_date);
		dateText = (TextView) contentView.findViewById(R.id.v2_story_detail_item_date_txt);
		poiLayout = contentView.findViewById(R.id.v2_story_detail_item_poi);
		poiName = (PoiView) contentView.findViewById(R.id.v2_story_detail_item_poi_name);
		imagesLayout = (LinearLayout) contentView.findViewById(R.id.v2_story_detail_item_imgs);
		endView = contentView.findViewById(R.id.v2_story_detail_item_end);

		LayoutParams llp = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); 
		addView(contentView, llp);
	}
	
	/**
	 * Must be called before bind for a new photo strip to receive it; a later call does not reach
	 * a strip already built.
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	public void bind(StoryDetailActivity.ListItem item, int position) {
		this.item = item;
		
		// Hiding every section first clears what a previous bind showed, since the same row may be
		// rebound to a different kind of item.
		dateLayout.setVisibility(View.GONE);
		poiLayout.setVisibility(View.GONE);
		imagesLayout.setVisibility(View.GONE);	
		endView.setVisibility(View.GONE);
		
		if (item.date != null) {
			dateLayout.setVisibility(View.VISIBLE);
			String dateTxt = DateUtils.format(item.date, "yyyy.MM.dd");
			dateText.setText(dateTxt);	
		} else if (item.poi != null) {
			poiLayout.setVisibility(View.VISIBLE);
			poiName.setPoi(item.poi);	
		} else if (item.isEnd) {
			endView.setVisibility(View.VISIBLE);
		} else {
			imagesLayout.setVisibility(View.VISIBLE);
			imagesLayout.removeAllViews();
			// Empty strings and zero ids mark unused slots; StoryDetailListSubItem hides any slot
			// whose URL is empty, so an item with two photos shows two images.
			String[] urls = {"", "", ""};
			int[] photoIds = {0, 0, 0};
			
			// This branch reads item.photo and its picture without a check, so any item with no
			// date, place or end flag needs a first photo.
			Photo first = item.photo;
			urls[0] = first.picture.mediumUrl;
			photoIds[0] = first.photoId;
			
			if (item.secondPhoto != null) {
				Photo second = item.secondPhoto;
				urls[1] = second.picture.mediumUrl;
				photoIds[1] = second.photoId;
			}
			if (item.thirdPhoto != null) {
				Photo third = item.thirdPhoto;
				urls[2] = third.picture.mediumUrl;
				photoIds[2] = third.photoId;
			}
			
			StoryDetailListSubItem subItem = new StoryDetailListSubItem(context);
			subItem.setHandler(handler);
			imagesLayout.addView(subItem);
			subItem.setImage(urls, photoIds);
		}	
	}
}
