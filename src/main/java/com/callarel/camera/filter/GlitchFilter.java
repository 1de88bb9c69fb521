/*
 * Defines a glitch effect whose single adjustable value is the "shift" uniform at index 4, linked
 * to an interactive bar overlay. The uniform is the bar value times 0.04, so the full bar gives a
 * shift of 0.04, and getValue divides by 0.04 to map back.
 */
package com.callarel.camera.filter;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.callarel.camera.control.BaseOverlay;
import com.callarel.camera.control.InteractiveBarOverlay;
import com.callarel.vida.R;
import com.callarel.vida.VidaApp;

/**
 * Channel shift 0..0.04 follows the bar value (value * 0.04).
 */
public class GlitchFilter extends Effect {

	BaseOverlay[] overlays = new BaseOverlay[1];

	public GlitchFilter() {
		super(new String[] {"frame", "fDir", "", "", "shift"});
	}

	@Override
	public Drawable getIcon() {
		return VidaApp.getAppResources().getDrawable(R.drawable.cf_glitch);
	}

	@Override
	public String getDisplayName() {
		return VidaApp.getAppResources().getString(R.string.cf_glitch);
	}

	@Override
	public int getEffectId() {
		return EffectType.PRO.value;
	}

	@Override
	public String getFragmentShader() {
		return "";
	}

	@Override
	public void initDefaultUniforms(Object[] values) {
		super.initDefaultUniforms(values);
		// Default 0.02 reads back as 0.02 / 0.04 = 0.5, the middle of the bar.
		values[4] = 0.02f;
	}

	@Override
	public Object getValue() {
		return ((Float) shaderUniformValues[4]) / 0.04f;
	}

	@Override
	public void setValue(Object value) {
		shaderUniformValues[4] = ((Float) value) * 0.04f;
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
		return "Glitch";
	}
}
