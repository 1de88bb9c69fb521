/*
 * Defines a vignette effect whose "radius" uniform at index 4 is linked to an interactive bar
 * overlay: setValue stores value * 0.5 + 0.5, and getValue inverts it with (radius - 0.5) / 0.5.
 */
package com.callarel.camera.filter;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.callarel.camera.control.BaseOverlay;
import com.callarel.camera.control.InteractiveBarOverlay;
import com.callarel.vida.R;
import com.callarel.vida.VidaApp;

/**
 * Vignette radius 0.5..1 follows the bar value (value * 0.5 + 0.5).
 */
public class VignetteFilter extends Effect {

	BaseOverlay[] overlays = new BaseOverlay[1];

	public VignetteFilter() {
		super(new String[] {"frame", "fDir", "", "", "radius"});
	}

	@Override
	public Drawable getIcon() {
		return VidaApp.getAppResources().getDrawable(R.drawable.cf_vignette);
	}

	@Override
	public String getDisplayName() {
		return VidaApp.getAppResources().getString(R.string.cf_vignette);
	}

	@Override
	public int getEffectId() {
		return EffectType.DIANA.value;
	}

	@Override
	public String getFragmentShader() {
		return "";
	}

	@Override
	public void initDefaultUniforms(Object[] values) {
		super.initDefaultUniforms(values);
		// Default radius 0.75 reads back as (0.75 - 0.5) / 0.5 = 0.5, the middle of the bar.
		values[4] = 0.75f;
	}

	@Override
	public Object getValue() {
		return (((Float) shaderUniformValues[4]) - 0.5f) / 0.5f;
	}

	@Override
	public void setValue(Object value) {
		// Bar 0 stores 0.5 and bar 1 stores 1.0; the result isn't clamped.
		shaderUniformValues[4] = ((Float) value) * 0.5f + 0.5f;
	}

	@Override
	public BaseOverlay[] createOverlays(Context context) {
		InteractiveBarOverlay barOverlay = InteractiveBarOverlay.getInteractiveInstance(context);
		// Links the bar to this filter before the bar is returned in slot 0.
		barOverlay.setFilter(this);
		overlays[0] = barOverlay;
		return overlays;
	}

	@Override
	public String getName() {
		return "Vignette";
	}
}
