/*
 * Shows up to three photo thumbnails in one row and forwards taps to a Handler. setImage treats
 * each slot the same way: a non-empty URL makes the slot visible, starts an ImageLoader load that
 * sets a loading icon on start and an error icon on failure, and attaches a click listener. An
 * empty URL hides the slot.
 */
package com.callarel.vida.v2.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.callarel.vida.R;
import com.callarel.vida.v2.image.ImageListener;
import com.callarel.vida.v2.image.ImageLoader;

public class StoryDetailListSubItem extends LinearLayout {
	
	private LayoutInflater inflater;
	private View contentView;
	private ImageView img1, img2, img3;
	private Handler handler;
	
	public StoryDetailListSubItem(Context context) {
		super(context);
		init(context);
	}

	public StoryDetailListSubItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context) {
		inflater = LayoutInflater.from(context);
		contentView = inflater.inflate(R.layout.v2_story_detail_sub_item, null);
		img1 = (ImageView) contentView.findViewById(R.id.v2_story_detail_sub_img_1);
		img2 = (ImageView) contentView.findViewById(R.id.v2_story_detail_sub_img_2);
		img3 = (ImageView) contentView.findViewById(R.id.v2_story_detail_sub_img_3);
		
		LayoutParams llp = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT); 
		addView(contentView, llp);
	}
	
	/**
	 * The field is read when a tap happens, not when listeners are attached, so setting or
	 * replacing the handler after setImage still takes effect; with no handler, taps are ignored.
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	/**
	 * Expects both arrays to hold at least three entries matched by index: urls[i] is loaded into
	 * slot i and photoIds[i] is sent when that slot is tapped.
	 */
	public void setImage(final String[] urls, final int[] photoIds) {
		
		if (!TextUtils.isEmpty(urls[0])) {
			img1.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().display(urls[0], img1, new ImageListener(){

				@Override
				public void onLoadingStarted() {
					img1.setImageResource(R.drawable.icon_story_show_img_loading);
				}

				// Nothing is changed here on success; only the start and failure callbacks set an
				// icon.
				@Override
				public void onLoadingComplete(String url, Bitmap result) {
				}

				@Override
				public void onLoadingFailed() {
					img1.setImageResource(R.drawable.icon_story_show_img_error);
				}
				
			}, false);
			img1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if(handler != null) {
						// The message has what 100 and the slot's photo id boxed as an Integer in
						// obj, so the receiver can tell which photo was tapped.
						handler.sendMessage(handler.obtainMessage(100, photoIds[0]));
					}
				}
			});
		} else {
			// A hidden slot keeps any listener from an earlier call, but a GONE view receives no
			// taps.
			img1.setVisibility(View.GONE);
		}
		
		if (!TextUtils.isEmpty(urls[1])) {
			img2.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().display(urls[1], img2, new ImageListener(){

				@Override
				public void onLoadingStarted() {
					img2.setImageResource(R.drawable.icon_story_show_img_loading);
				}

				@Override
				public void onLoadingComplete(String url, Bitmap result) {
				}

				@Override
				public void onLoadingFailed() {
					img2.setImageResource(R.drawable.icon_story_show_img_error);
				}
				
			}, false);
			img2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if(handler != null) {
						handler.sendMessage(handler.obtainMessage(100, photoIds[1]));
					}
				}
			});
		} else {
			img2.setVisibility(View.GONE);
		}
		
		if (!TextUtils.isEmpty(urls[2])) {
			img3.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().display(urls[2], img3, new ImageListener(){

				@Override
				public void onLoadingStarted() {
					img3.setImageResource(R.drawable.icon_story_show_img_loading);
				}

				@Override
				public void onLoadingComplete(String url, Bitmap result) {
				}

				@Override
				public void onLoadingFailed() {
					img3.setImageResource(R.drawable.icon_story_show_img_error);
				}
				
			}, false);
			img3.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if(handler != null) {
						handler.sendMessage(handler.obtainMessage(100, photoIds[2]));
					}
				}
			});
		} else {
			img3.setVisibility(View.GONE);
		}
	}
}
