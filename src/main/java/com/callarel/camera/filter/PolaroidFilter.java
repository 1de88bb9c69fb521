/*
 * Defines the "Polaroid" effect, which hands two texture paths, res/raw/polaroid.png and
 * res/raw/polaroid_light.png, to the base Effect and exposes the "ratio" uniform at index 6 to an
 * interactive bar overlay, one to one. Indices 4 and 5, the "polaroid" and "light" uniforms, get
 * fixed defaults that getValue and setValue leave alone.
 */
package com.callarel.camera.filter;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.callarel.camera.control.BaseOverlay;
import com.callarel.camera.control.InteractiveBarOverlay;
import com.callarel.vida.R;
import com.callarel.vida.VidaApp;

/**
 * Frame and light textures are units 1 and 2; the light ratio follows the bar value.
 */
public class PolaroidFilter extends Effect {

	BaseOverlay[] overlays = new BaseOverlay[1];

	public PolaroidFilter() {
		// The null third argument is cast to char[][], so the base constructor overload taking
		// that type is chosen.
		super(new String[] {"frame", "fDir", "", "", "polaroid", "light", "ratio"},
			  new String[] {"res/raw/polaroid.png", "res/raw/polaroid_light.png"},
			  (char[][]) null);
	}

	@Override
	public Drawable getIcon() {
		return VidaApp.getAppResources().getDrawable(R.drawable.cf_polaroid);
	}

	@Override
	public String getDisplayName() {
		return VidaApp.getAppResources().getString(R.string.cf_polaroid);
	}

	@Override
	public int getEffectId() {
		return EffectType.SWEET.value;
	}

	@Override
	public String getFragmentShader() {
		return "";
	}

	@Override
	public void initDefaultUniforms(Object[] values) {
		super.initDefaultUniforms(values);
		values[4] = 1;
		values[5] = 2;
		// Default ratio 0.5 puts the bar at its middle.
		values[6] = 0.5f;
	}

	@Override
	public Object getValue() {
		return shaderUniformValues[6];
	}

	@Override
	public void setValue(Object value) {
		shaderUniformValues[6] = (Float) value;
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
		return "Polaroid";
	}
}
