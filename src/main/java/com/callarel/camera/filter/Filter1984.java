/*
 * Defines a built-in effect without extra textures. Its slider moves the "lum_filllight" uniform
 * in slot 5 linearly, while "corner_radius" in slot 4 keeps its default of 0.73.
 */
package com.callarel.camera.filter;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.callarel.camera.control.BaseOverlay;
import com.callarel.camera.control.InteractiveBarOverlay;
import com.callarel.vida.R;
import com.callarel.vida.VidaApp;

public final class Filter1984 extends Effect {
	
	BaseOverlay[] overlays = new BaseOverlay[1];

	public Filter1984() {
		super(new String[] {"frame", "fDir", "", "", "corner_radius", "lum_filllight"});
	}

	@Override
	public Drawable getIcon() {
		return VidaApp.getAppResources().getDrawable(R.drawable.cf_1984);
	}

	@Override
	public String getDisplayName() {
		return VidaApp.getAppResources().getString(R.string.cf_1984);
	}

	@Override
	public int getEffectId() {
		return EffectType.Y1984.value;
	}

	@Override
	public String getFragmentShader() {
		return "";
	}
	
	@Override
	public void initDefaultUniforms(Object[] shaderUniforms) {
		super.initDefaultUniforms(shaderUniforms);
		shaderUniforms[4] = 0.73f;
		shaderUniforms[5] = 0.7f;
	}
	
	@Override
	public Object getValue() {
		float ret = (Float) shaderUniformValues[5];
		// Inverse of setValue, so the default of 0.7 reads back as (0.7-0.4)/0.6 = 0.5.
		ret = (ret - 0.4f)/0.6f;
		return ret;
	}

	@Override
	public void setValue(Object value) {
		float v = (Float) value;
		// Maps 0..1 onto 0.4..1.0, so 0.5 gives 0.7; values outside 0..1 pass through the same
		// formula.
		v = v*0.6f + 0.4f;
		shaderUniformValues[5] = v;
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
		return "1984";
	}
}
