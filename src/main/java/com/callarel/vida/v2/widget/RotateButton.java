/*
 * A frame with a black rectangle background and a 30dp progress icon centered in it. It also keeps
 * a stepped interpolator in a field.
 */
package com.callarel.vida.v2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.callarel.util.DeviceUtils;
import com.callarel.vida.R;

public class RotateButton extends FrameLayout {
	
	private ImageView iconView;
	private Interpolator stepInterpolator;
	
	public RotateButton(Context context) {
		this(context, null);
	}
	
	public RotateButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setBackgroundResource(R.drawable.v2_rectangle_black);
		
		iconView = new ImageView(context);
		iconView.setImageResource(R.drawable.v2_icon_progress);
		
		LayoutParams lp = new LayoutParams(DeviceUtils.dpToPx(30), DeviceUtils.dpToPx(30));
		lp.gravity = Gravity.CENTER;
		addView(iconView, lp);
		
		// Splits progress into 30 equal steps so motion jumps in discrete frames. Example: input
		// 0.51 gives floor(15.3) / 30 = 0.5, and the output stays at 0 until the input reaches
		// 1/30.
		stepInterpolator = new Interpolator() {
			@Override
			public float getInterpolation(float input) {
				final int steps = 30;
				float f = (float) Math.floor(input * (float) steps) / (float) (steps);
				return f;
			}
		};
	}
	
	private int currentFrame = 1;
	
}
