package com.callarel.vida.v2.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.callarel.debug.DebugLogger;
import com.callarel.vida.v2.activities.StoryShowActivity;
import com.callarel.vida.v2.image.ImageLoader;
import com.callarel.vida.v2.model.ActivityPhoto;
import com.callarel.vida.widget.ColorFilterImageView;

/**
 * One photo of a photo grid. The grid layouts size and place it; a tap opens the story at this
 * photo.
 */
public class ImageTileView extends ColorFilterImageView implements View.OnClickListener {

	private ActivityPhoto photo;

	public ImageTileView(Context context) {
		this(context, null);
	}

	public ImageTileView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ImageView.ScaleType.CENTER_CROP);
		// Grey until the photo arrives, like the avatars.
		setBackgroundColor(0xffe2e0de);
		setOnClickListener(this);
	}

	/**
	 * Layouts call this on every pass, so the same photo is not loaded again.
	 */
	public void setEntry(ActivityPhoto entry) {
		if (photo == entry) {
			return;
		}
		photo = entry;
		ImageLoader.getInstance().display(photo.mediumImageUrl, this);
	}

	@Override
	public void onClick(View v) {
		if (photo != null) {
			DebugLogger.trackEventWithParams("StoryShow", "from", "feed");
			Intent intent = new Intent(getContext(), StoryShowActivity.class);
			intent.putExtra("story_id", photo.momentId);
			intent.putExtra("photo_id", photo.photoId);
			getContext().startActivity(intent);
		}
	}
}
