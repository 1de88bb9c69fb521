/*
 * Builds a vertical loading indicator: a 30dp animated progress image centered above a bold
 * caption, with the animation started once the view is attached to a window.
 */
package com.callarel.vida.v2.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callarel.util.DeviceUtils;
import com.callarel.vida.R;

public class BackgroundLoadingView extends LinearLayout {

	private ImageView progressImage;
	private TextView loadingText;
	
	public BackgroundLoadingView(Context context) {
		this(context, null);
	}

	public BackgroundLoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		progressImage = new ImageView(context);
		// The cast in onAttachedToWindow requires this resource to inflate as an
		// AnimationDrawable.
		progressImage.setImageResource(R.anim.loading_progress_black);
		LayoutParams ap = new LayoutParams(DeviceUtils.dpToPx(30), DeviceUtils.dpToPx(30));
		ap.gravity = Gravity.CENTER_HORIZONTAL;
		addView(progressImage, ap);
		
		loadingText = new TextView(context);
		loadingText.setTextSize(14);
		loadingText.setTextColor(getResources().getColor(R.color.v2_font_black_light));
		loadingText.setTypeface(null, Typeface.BOLD);
		loadingText.setText(R.string.v2_loading);
		
		LayoutParams tp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		tp.topMargin = DeviceUtils.dpToPx(10);
		addView(loadingText, tp);
	}
	
	/**
	 * Replaces the default loading caption set in the constructor.
	 */
	public void setText(String text) {
		loadingText.setText(text);
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The animation starts on attach, not in the constructor; this cast throws
		// ClassCastException if the image drawable is anything other than an AnimationDrawable.
		AnimationDrawable anim = (AnimationDrawable) progressImage.getDrawable();
		anim.start();
	}
}
