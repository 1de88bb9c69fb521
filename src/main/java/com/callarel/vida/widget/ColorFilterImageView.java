/*
 * Image view that wraps every drawable passed to setImageDrawable in a single-layer
 * FilterLayerDrawable before handing it to ImageView, so whatever that layer applies covers each
 * image set this way.
 */
package com.callarel.vida.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ColorFilterImageView extends ImageView {
	public ColorFilterImageView(Context context) {
		this(context, null);
	}

	public ColorFilterImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		// A null drawable is wrapped too, so the view holds a wrapper even when it has no image.
		FilterLayerDrawable wrapper = new FilterLayerDrawable(new Drawable[] { drawable });
		super.setImageDrawable(wrapper);
	}
}
