/*
 * Avatar image view that paints a mask drawable over the loaded picture at full view size and
 * opens the user screen when tapped. The mask comes from the avatarMask attribute, falls back to
 * the white avatar drawable, and can be replaced with setMask. loadAvatar records the user id for
 * the click handler and passes the URL to the shared ImageLoader.
 */
package com.callarel.vida.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.callarel.vida.AttrIds;
import com.callarel.vida.R;
import com.callarel.vida.activity.UserActivity;
import com.callarel.vida.v2.image.ImageLoader;

public class MaskAvatarView extends ColorFilterImageView implements View.OnClickListener {
	/**
	 * Stays 0 until loadAvatar runs; any value of 0 or below makes taps do nothing.
	 */
	private int userId;
	private Drawable mask;

	public MaskAvatarView(Context context) {
		this(context, null);
	}

	public MaskAvatarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs != null) {
			TypedArray array = context.obtainStyledAttributes(attrs, AttrIds.Styleable.MaskAvatarView, 0, 0);
			mask = array.getDrawable(AttrIds.Styleable.MaskAvatarView_avatarMask);
			array.recycle();
		}
		if (mask == null) {
			mask = getResources().getDrawable(R.drawable.avatar_white);
		}
		setOnClickListener(this);
		setScaleType(ImageView.ScaleType.CENTER_CROP);
	}

	public void loadAvatar(String url, int userId) {
		this.userId = userId;
		ImageLoader.getInstance().display(url, this);
	}

	public void setMask(int resId) {
		// The old mask is detached and its scheduled callbacks are removed before it is replaced,
		// so it can no longer invalidate this view.
		if (mask != null) {
			mask.setCallback(null);
			unscheduleDrawable(mask);
		}
		mask = getResources().getDrawable(resId);
		if (mask != null) {
			mask.setCallback(this);
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The bounds are reset on every draw so the mask follows size changes, and it is painted
		// after super, on top of the image.
		mask.setBounds(0, 0, getWidth(), getHeight());
		mask.draw(canvas);
	}

	@Override
	public void onClick(View v) {
		if (userId > 0) {
			Intent intent = new Intent(getContext(), UserActivity.class);
			intent.putExtra("id", userId);
			getContext().startActivity(intent);
		}
	}
}
