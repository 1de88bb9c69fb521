/*
 * Defines a dream effect whose single adjustable value is the "softness" uniform at index 4,
 * linked to an interactive bar overlay. Unlike the scaled filters, getValue and setValue pass the
 * value through unchanged, so the bar position and the uniform are the same number.
 */
package com.callarel.camera.filter;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.callarel.camera.control.BaseOverlay;
import com.callarel.camera.control.InteractiveBarOverlay;
import com.callarel.vida.R;
import com.callarel.vida.VidaApp;

/**
 * Softness follows the bar value one to one.
 */
public class DreamFilter extends Effect {

	BaseOverlay[] overlays = new BaseOverlay[1];

	public DreamFilter() {
		super(new String[] {"frame", "fDir", "", "", "softness"});
	}

	@Override
	public Drawable getIcon() {
		return VidaApp.getAppResources().getDrawable(R.drawable.cf_dream);
	}

	@Override
	public String getDisplayName() {
		return VidaApp.getAppResources().getString(R.string.cf_dream);
	}

	@Override
	public int getEffectId() {
		return EffectType.SOFT.value;
	}

	@Override
	public String getFragmentShader() {
		return "";
	}

	@Override
	public void initDefaultUniforms(Object[] values) {
		super.initDefaultUniforms(values);
		// Default softness 0.5 puts the bar at its middle.
		values[4] = 0.5f;
	}

	@Override
	public Object getValue() {
		return shaderUniformValues[4];
	}

	@Override
	public void setValue(Object value) {
		// The cast throws a ClassCastException if anything but a Float is handed over.
		shaderUniformValues[4] = (Float) value;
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
		return "Dream";
	}
}
