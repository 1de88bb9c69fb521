/*
 * Configures the sketch camera effect. It lists seven uniform name slots, sets defaults for ratio
 * and ccolor, and exposes ratio through getValue and setValue as a 0–1 value. A single interactive
 * bar overlay drives that value.
 */
package com.callarel.camera.filter;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.callarel.camera.control.BaseOverlay;
import com.callarel.camera.control.InteractiveBarOverlay;
import com.callarel.gl.Vec3;
import com.callarel.vida.R;
import com.callarel.vida.VidaApp;

public final class SketchFilter extends Effect {

	BaseOverlay[] bars = new BaseOverlay[1];

	public SketchFilter() {
		super(new String[] { "frame", "fDir", "",
				"", "ratio", "ccolor", "" });
	}

	@Override
	public Drawable getIcon() {
		return VidaApp.getAppResources().getDrawable(R.drawable.cf_sketch);
	}

	@Override
	public String getDisplayName() {
		return VidaApp.getAppResources().getString(R.string.cf_sketch);
	}

	@Override
	public int getEffectId() {
		return EffectType.SKETCH.value;
	}

	@Override
	public String getVertexShader() {
		return "";
	}

	@Override
	public String getFragmentShader() {
		return "";
	}

	@Override
	public void initDefaultUniforms(Object[] uniformValues) {
		super.initDefaultUniforms(uniformValues);
		uniformValues[4] = 0.6f; // ratio
		uniformValues[5] = new Vec3(0.0f, 0.0f, 0.0f); // ccolor
		uniformValues[6] = 1.0f;
	}

	@Override
	public Object getValue() {
		// Inverse of setValue: the default ratio of 0.6 reads back as (0.6 - 0.2) / 0.8 = 0.5.
		return ((Float) shaderUniformValues[4] - 0.2f) / 0.8f;
	}

	@Override
	public void setValue(Object value) {
		// Maps 0..1 onto a ratio of 0.2..1.0, so 0 gives 0.2 and 1 gives 1.0. The value must be a
		// Float, or the cast throws.
		shaderUniformValues[4] = (Float) value * 0.8f + 0.2f;
	}

	@Override
	public BaseOverlay[] createOverlays(Context c) {
		InteractiveBarOverlay bar = InteractiveBarOverlay.getInteractiveInstance(c);
		bar.setFilter(this);
		// The same one-slot array is refilled and returned on every call, so anyone holding an
		// earlier result sees the newest bar.
		bars[0] = bar;
		return bars;
	}



	@Override
	public String getName() {
		return "Sketch";
	}

}
