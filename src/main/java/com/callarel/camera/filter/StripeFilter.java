/*
 * Defines a stripe effect whose "density" uniform at index 4 is linked to an interactive bar
 * overlay through a linear map: setValue stores value * 120 + 40, and getValue inverts it with
 * (density - 40) / 120.
 */
package com.callarel.camera.filter;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.callarel.camera.control.BaseOverlay;
import com.callarel.camera.control.InteractiveBarOverlay;
import com.callarel.vida.R;
import com.callarel.vida.VidaApp;

/**
 * Stripe density 40..160 follows the bar value (value * 120 + 40).
 */
public class StripeFilter extends Effect {

	BaseOverlay[] overlays = new BaseOverlay[1];

	public StripeFilter() {
		super(new String[] {"frame", "fDir", "", "", "density"});
	}

	@Override
	public Drawable getIcon() {
		return VidaApp.getAppResources().getDrawable(R.drawable.cf_stripe);
	}

	@Override
	public String getDisplayName() {
		return VidaApp.getAppResources().getString(R.string.cf_stripe);
	}

	@Override
	public int getEffectId() {
		return EffectType.DOTTY.value;
	}

	@Override
	public String getFragmentShader() {
		return "";
	}

	@Override
	public void initDefaultUniforms(Object[] values) {
		super.initDefaultUniforms(values);
		// Default density 100 reads back as (100 - 40) / 120 = 0.5, the middle of the bar.
		values[4] = 100f;
	}

	@Override
	public Object getValue() {
		return (((Float) shaderUniformValues[4]) - 40f) / 120f;
	}

	@Override
	public void setValue(Object value) {
		// Bar 0 gives 40 and bar 1 gives 160; the result isn't clamped, so a value outside 0..1
		// lands outside that range.
		shaderUniformValues[4] = ((Float) value) * 120f + 40f;
	}

	@Override
	public BaseOverlay[] createOverlays(Context context) {
		InteractiveBarOverlay barOverlay = InteractiveBarOverlay.getInteractiveInstance(context);
		barOverlay.setFilter(this);
		overlays[0] = barOverlay;
		return overlays;
	}

	@Override
	public String getName() {
		return "Stripe";
	}
}
