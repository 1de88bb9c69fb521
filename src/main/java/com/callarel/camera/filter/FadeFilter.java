/*
 * Defines a fade effect whose single adjustable value is the "fade" uniform at index 4, linked to
 * an interactive bar overlay. setValue scales the bar's 0..1 by 0.6 into the uniform and getValue
 * divides by 0.6 to recover the bar position.
 */
package com.callarel.camera.filter;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.callarel.camera.control.BaseOverlay;
import com.callarel.camera.control.InteractiveBarOverlay;
import com.callarel.vida.R;
import com.callarel.vida.VidaApp;

/**
 * Fade amount 0..0.6 follows the bar value (value * 0.6).
 */
public class FadeFilter extends Effect {

	BaseOverlay[] overlays = new BaseOverlay[1];

	public FadeFilter() {
		super(new String[] {"frame", "fDir", "", "", "fade"});
	}

	@Override
	public Drawable getIcon() {
		return VidaApp.getAppResources().getDrawable(R.drawable.cf_fade);
	}

	@Override
	public String getDisplayName() {
		return VidaApp.getAppResources().getString(R.string.cf_fade);
	}

	@Override
	public int getEffectId() {
		return EffectType.MOCHA.value;
	}

	@Override
	public String getFragmentShader() {
		return "";
	}

	@Override
	public void initDefaultUniforms(Object[] values) {
		super.initDefaultUniforms(values);
		// Default 0.3 reads back as 0.3 / 0.6 = 0.5, the middle of the bar.
		values[4] = 0.3f;
	}

	@Override
	public Object getValue() {
		return ((Float) shaderUniformValues[4]) / 0.6f;
	}

	@Override
	public void setValue(Object value) {
		// A bar value of 1 stores 0.6; float rounding can make a round trip through getValue
		// differ in the last bits.
		shaderUniformValues[4] = ((Float) value) * 0.6f;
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
		return "Fade";
	}
}
