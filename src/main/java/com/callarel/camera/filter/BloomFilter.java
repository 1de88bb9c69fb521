/*
 * Defines a bloom effect whose single adjustable value is the "glow" uniform at index 4, linked to
 * an interactive bar overlay. getValue divides the stored glow by 0.8 and setValue multiplies by
 * 0.8, so the bar works in 0..1 while the uniform holds 0..0.8.
 */
package com.callarel.camera.filter;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.callarel.camera.control.BaseOverlay;
import com.callarel.camera.control.InteractiveBarOverlay;
import com.callarel.vida.R;
import com.callarel.vida.VidaApp;

/**
 * Glow strength 0..0.8 follows the bar value (value * 0.8).
 */
public class BloomFilter extends Effect {

	BaseOverlay[] overlays = new BaseOverlay[1];

	public BloomFilter() {
		super(new String[] {"frame", "fDir", "", "", "glow"});
	}

	@Override
	public Drawable getIcon() {
		return VidaApp.getAppResources().getDrawable(R.drawable.cf_bloom);
	}

	@Override
	public String getDisplayName() {
		return VidaApp.getAppResources().getString(R.string.cf_bloom);
	}

	@Override
	public int getEffectId() {
		return EffectType.TWILIGHT.value;
	}

	@Override
	public String getFragmentShader() {
		return "";
	}

	@Override
	public void initDefaultUniforms(Object[] values) {
		super.initDefaultUniforms(values);
		// Set after the base defaults; 0.4 reads back through getValue as 0.4 / 0.8 = 0.5, the
		// middle of the bar.
		values[4] = 0.4f;
	}

	@Override
	public Object getValue() {
		return ((Float) shaderUniformValues[4]) / 0.8f;
	}

	@Override
	public void setValue(Object value) {
		shaderUniformValues[4] = ((Float) value) * 0.8f;
	}

	@Override
	public BaseOverlay[] createOverlays(Context context) {
		InteractiveBarOverlay barOverlay = InteractiveBarOverlay.getInteractiveInstance(context);
		barOverlay.setFilter(this);
		// Each call refills slot 0 of the same field array and returns that one array.
		overlays[0] = barOverlay;
		return overlays;
	}

	@Override
	public String getName() {
		return "Bloom";
	}
}
