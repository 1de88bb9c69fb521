package com.callarel.vida.widget;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

/**
 * LayerDrawable that darkens its layers with a colour filter while the view is pressed, so plain
 * images give touch feedback.
 */
public class FilterLayerDrawable extends LayerDrawable {

	public FilterLayerDrawable(Drawable[] layers) {
		super(layers);
	}

	@Override
	protected boolean onStateChange(int[] states) {
		boolean pressed = false;
		for (int state : states) {
			if (state == android.R.attr.state_pressed) {
				pressed = true;
			}
		}
		// Multiplying by grey keeps the image recognisable at about two thirds of its brightness.
		if (pressed) {
			setColorFilter(0xffaaaaaa, PorterDuff.Mode.MULTIPLY);
		} else {
			clearColorFilter();
		}
		super.onStateChange(states);
		return true;
	}

	@Override
	public boolean isStateful() {
		return true;
	}
}
