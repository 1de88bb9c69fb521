/*
 * Defines a noise effect that passes the texture path res/raw/noise.png to the base Effect and
 * exposes the "amount" uniform at index 5 to an interactive bar overlay, one to one. Index 4, the
 * "noise" uniform, gets a fixed default that getValue and setValue leave alone.
 */
package com.callarel.camera.filter;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.callarel.camera.control.BaseOverlay;
import com.callarel.camera.control.InteractiveBarOverlay;
import com.callarel.vida.R;
import com.callarel.vida.VidaApp;

/**
 * The noise texture is unit 1; its amount follows the bar value one to one.
 */
public class NoiseFilter extends Effect {

	BaseOverlay[] overlays = new BaseOverlay[1];

	public NoiseFilter() {
		// The cast fixes the type of the null third argument, so the base constructor overload
		// taking a char[][] is chosen.
		super(new String[] {"frame", "fDir", "", "", "noise", "amount"},
			  new String[] {"res/raw/noise.png"},
			  (char[][]) null);
	}

	@Override
	public Drawable getIcon() {
		return VidaApp.getAppResources().getDrawable(R.drawable.cf_noise);
	}

	@Override
	public String getDisplayName() {
		return VidaApp.getAppResources().getString(R.string.cf_noise);
	}

	@Override
	public int getEffectId() {
		return EffectType.SPICE.value;
	}

	@Override
	public String getFragmentShader() {
		return "";
	}

	@Override
	public void initDefaultUniforms(Object[] values) {
		super.initDefaultUniforms(values);
		// Autoboxed to an Integer, unlike the Float stored at index 5.
		values[4] = 1;
		// Default amount 0.5 puts the bar at its middle.
		values[5] = 0.5f;
	}

	@Override
	public Object getValue() {
		return shaderUniformValues[5];
	}

	@Override
	public void setValue(Object value) {
		shaderUniformValues[5] = (Float) value;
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
		return "Noise";
	}
}
