/*
 * Full-screen slideshow view that shows one SlideItem at a time as an info card, a zoomable photo
 * or a video poster with a play button. show() hides every part, stores the item's type and
 * dispatches to the matching method. Image loads go through ImageLoader, whose callbacks switch
 * the image between a small loading or error icon with a tip text and the full-size picture. Taps
 * do not act locally but send codes to SlideShowManager. canPanImage lets a caller ask, for a
 * given direction, whether a zoomed image has reached its edge.
 */
package com.callarel.vida.v2.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callarel.util.BitmapUtil;
import com.callarel.vida.R;
import com.callarel.vida.v2.image.ImageListener;
import com.callarel.vida.v2.image.ImageLoader;
import com.callarel.vida.v2.model.Photo;
import com.callarel.vida.view.slideshow.SlideItem;
import com.callarel.vida.view.slideshow.SlideShowManager;

import java.io.File;

public class StoryShowBigImg extends LinearLayout {
	
	private LayoutInflater inflater;
	private View contentView;
	private MutilTouchImageView bigImage;
	private TextView tipText;
	private View infoLayout;
	private ImageView infoIcon;
	private TextView infoTitle;
	private TextView infoText;
	private ImageView videoPlayButton;
	
	/**
	 * Type of the last shown item, 0 until show() runs; read back by getPhotoType.
	 */
	private int photoType;
	
	public StoryShowBigImg(Context context) {
		super(context);
		init(context);
	}

	public StoryShowBigImg(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public void init(Context context) {
		inflater = LayoutInflater.from(context);
		contentView = inflater.inflate(R.layout.v2_story_show_big_img, null);
		bigImage = (MutilTouchImageView) contentView.findViewById(R.id.widget_story_show_big_img);
		tipText = (TextView) contentView.findViewById(R.id.widget_story_show_tip);
		infoLayout = contentView.findViewById(R.id.widget_story_show_info);
		infoIcon = (ImageView) contentView.findViewById(R.id.widget_story_show_info_icon);
		infoTitle = (TextView) contentView.findViewById(R.id.widget_story_show_info_title);
		infoText = (TextView) contentView.findViewById(R.id.widget_story_show_info_text);
		videoPlayButton = (ImageView) contentView.findViewById(R.id.widget_story_show_video_play);
		
		// The info card and a single tap on the image send the same code, 102, so both act alike
		// for the slideshow.
		infoLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SlideShowManager.getInstance().sendMessage(102, null);
			}
		});

		bigImage.setSingleTapListener(new MutilTouchImageView.OnSingleTapListener() {
			@Override
			public void onSingleTap() {
				SlideShowManager.getInstance().sendMessage(102, null);				
			}
		});

		// The play button is visible only on video slides, because show() hides it and only
		// showVideo shows it again.
		videoPlayButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SlideShowManager.getInstance().sendMessage(101, null);				
			}
		});

		LayoutParams llp = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT); 
		addView(contentView, llp);
	}
	
	
	public void show(SlideItem photo) {
		// Resetting all parts first means no part of the previous slide stays visible, and a type
		// outside 1 to 3 leaves the view blank.
		bigImage.setVisibility(View.GONE);
		videoPlayButton.setVisibility(View.GONE);
		infoLayout.setVisibility(View.GONE);
		tipText.setVisibility(View.GONE);
		photoType = photo.getType();
		// 1: info slide, 2: photo, 3: video
		switch(photo.getType()) {
		case 1:
			showInfo(photo);
			break;
		case 2:
			showImage(photo);
			break;
		case 3:
			showVideo(photo);
			break;
		}
	}

	private void showInfo(SlideItem photo) {
		infoLayout.setVisibility(View.VISIBLE);
		// A null icon hides the icon view rather than leaving the previous slide's bitmap in
		// place.
		if(photo.getIcon() == null) {
			infoIcon.setVisibility(View.GONE);
		} else {
			infoIcon.setVisibility(View.VISIBLE);
			infoIcon.setImageBitmap(photo.getIcon());
		}
		infoTitle.setText(photo.getTitle());
		// The body text is cleared when the new content is empty.
		if(!TextUtils.isEmpty(photo.getContent())) {
			infoText.setText(photo.getContent());
		} else {
			infoText.setText("");
		}
	}
	
	private void showVideo(SlideItem photo) {
		bigImage.setVisibility(View.VISIBLE);
		videoPlayButton.setVisibility(View.VISIBLE);
		final Photo p = photo.getPhoto();
		
		// With no picture or an empty large URL, the error icon and failure tip are shown at once
		// and no load is started.
		if (p.picture == null || TextUtils.isEmpty(p.picture.largeUrl)){
			bigImage.setScaleType(ImageView.ScaleType.CENTER);
			bigImage.setImageResource(R.drawable.icon_story_show_img_error);
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
			bigImage.setLayoutParams(llp);

			tipText.setVisibility(View.VISIBLE);
			tipText.setText(R.string.v2_story_show_img_fail);
		} else {
			ImageLoader.getInstance().display(p.picture.largeUrl, 
					bigImage, 
					new ImageListener() {
					@Override
					public void onLoadingStarted() {
						// CENTER scale with a wrap-content size keeps the loading icon at its own
						// size instead of stretching it; the completion callback switches back to
						// filling the parent.
						bigImage.setScaleType(ImageView.ScaleType.CENTER);
						bigImage.setImageResource(R.drawable.v2_slideshow_loading);
						
						LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
						bigImage.setLayoutParams(llp);
						
						tipText.setVisibility(View.VISIBLE);
						tipText.setText(R.string.v2_story_show_img_loading);
					}

					@Override
					public void onLoadingComplete(String url, Bitmap result) {
						// Video posters use FIT_CENTER over the full area and are not re-decoded
						// into the zoom view as photos are.
						bigImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
						
						LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT); 
						bigImage.setLayoutParams(llp);
						
						tipText.setVisibility(View.GONE);
					}

					// Failure mirrors the missing-picture case: the error icon at its own size
					// plus the failure tip.
					@Override
					public void onLoadingFailed() {
						bigImage.setScaleType(ImageView.ScaleType.CENTER);
						bigImage.setImageResource(R.drawable.icon_story_show_img_error);
						LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
						bigImage.setLayoutParams(llp);
						
						tipText.setVisibility(View.VISIBLE);
						tipText.setText(R.string.v2_story_show_img_fail);
					}
				},
				false);
		}
	}
	
	private void showImage(SlideItem photo) {
		bigImage.setVisibility(View.VISIBLE);
		final Photo p = photo.getPhoto();
		
		// Unlike showVideo, this check covers only a null picture, and the URL goes to the loader
		// as it is.
		if (p.picture == null){
			bigImage.setScaleType(ImageView.ScaleType.CENTER);
			bigImage.setImageResource(R.drawable.icon_story_show_img_error);
			LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
			bigImage.setLayoutParams(llp);

			tipText.setVisibility(View.VISIBLE);
			tipText.setText(R.string.v2_story_show_img_fail);
		} else {
			ImageLoader.getInstance().display(
					p.picture.largeUrl, 
					bigImage, 
					new ImageListener() {
						@Override
						public void onLoadingStarted() {
							bigImage.setScaleType(ImageView.ScaleType.CENTER);
							bigImage.setImageResource(R.drawable.v2_slideshow_loading);
							
							LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
							bigImage.setLayoutParams(llp);
							
							tipText.setVisibility(View.VISIBLE);
							tipText.setText(R.string.v2_story_show_img_loading);
						}
						
						@Override
						public void onLoadingComplete(String url, Bitmap result) {
							// MATRIX scale makes the view place the bitmap through its image
							// matrix rather than a fixed fit.
							bigImage.setScaleType(ImageView.ScaleType.MATRIX);
							
							LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT); 
							bigImage.setLayoutParams(llp);
							
							// The photo is decoded again from the loader's cache file for that URL
							// and set through setImageBitmapResetBase; if decoding yields null,
							// the view keeps whatever bitmap it already had.
							File file = ImageLoader.getInstance().getCacheFile(
									p.picture.largeUrl);
							Bitmap b = BitmapUtil.decodeFile(file);					
							if (b != null) {
								bigImage.setImageBitmapResetBase(b, true, true);
							}
							
							tipText.setVisibility(View.GONE);
						}
						
						@Override
						public void onLoadingFailed() {
							bigImage.setScaleType(ImageView.ScaleType.CENTER);
							bigImage.setImageResource(R.drawable.icon_story_show_img_error);
							LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
							bigImage.setLayoutParams(llp);
							
							tipText.setVisibility(View.VISIBLE);
							tipText.setText(R.string.v2_story_show_img_fail);
						}
					},
					false);			
		}
	}
	
	/**
	 * When the image is zoomed past scale 1, the answer comes from isAtEdge with the direction
	 * negated, so a call with 1 asks isAtEdge(-1); at scale 1 or below it is always true.
	 */
	public boolean canPanImage(int direction) {
		if(bigImage.getScale() > 1) {
			return bigImage.isAtEdge(- direction);
		} else {
			return true;
		}
	}
	
	public int getPhotoType() {
		return photoType;
	}
}
