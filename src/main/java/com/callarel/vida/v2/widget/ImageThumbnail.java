package com.callarel.vida.v2.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.callarel.vida.v2.activities.StoryShowActivity;
import com.callarel.vida.v2.image.ImageLoader;
import com.callarel.vida.v2.model.Reference;
import com.callarel.vida.widget.ColorFilterImageView;

/**
 * Small square picture of a liked or commented item. A tap opens its story at that item.
 */
public class ImageThumbnail extends ColorFilterImageView implements View.OnClickListener {

	private Reference entry;

	public ImageThumbnail(Context context) {
		this(context, null);
	}

	public ImageThumbnail(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ImageView.ScaleType.CENTER_CROP);
		setBackgroundColor(0xffe2e0de);
		setOnClickListener(this);
	}

	public void setEntry(Reference entry) {
		this.entry = entry;
		ImageLoader.getInstance().display(entry.imageUrl, this);
	}

	@Override
	public void onClick(View v) {
		// A liked moment has no item id, so its story opens from the start.
		if (entry != null) {
			Intent intent = new Intent(getContext(), StoryShowActivity.class);
			intent.putExtra("story_id", entry.momentId);
			intent.putExtra("photo_id", entry.itemId);
			getContext().startActivity(intent);
		}
	}
}
