/*
 * Defines the Instant effect: nine named uniform slots, three textures and one overlay blend
 * lookup table. Slot 7 holds a float that getValue and setValue expose on a rescaled axis.
 * createOverlays attaches a colour bar overlay and hands it this filter.
 */
package com.callarel.camera.filter;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.callarel.camera.control.BaseOverlay;
import com.callarel.camera.control.InteractiveBarOverlay;
import com.callarel.vida.R;
import com.callarel.vida.VidaApp;

public class InstantFilter extends Effect {
	
	/**
	 * Single-slot array created in the constructor. createOverlays replaces its only element on
	 * every call instead of caching it.
	 */
	BaseOverlay[] layers;
	public InstantFilter() {
		super(new String[] {"frame", "fDir", "", "", "shadow", "noise", "light", "", "overlay"}, 
			  new String[] {"res/raw/shadow.png", "res/raw/polaroid.png", "res/raw/polaroid_light.png"}, 
			  new char[][] {BlendLuts.getOverlayLut()});
		layers = new BaseOverlay[1] ;
	}

	@Override
	public Drawable getIcon() {
		return VidaApp.getAppResources().getDrawable(R.drawable.cf_instant);
	}
	
	@Override
	public String getDisplayName() {
		return VidaApp.getAppResources().getString(R.string.cf_instant);
	}
	
	@Override
	public int getEffectId() {
		return EffectType.POLAROID.value;
	}

	@Override
	public String getVertexShader() {
		return "";
	}
	@Override
	public String getFragmentShader() {
		return "";
	}
	
	public void initDefaultUniforms(Object[] shaderUniformValues) {
		super.initDefaultUniforms(shaderUniformValues);
		shaderUniformValues[4] = 1;
		shaderUniformValues[5] = 2;
		shaderUniformValues[6] = 3;
		// Through getValue, this default reads as (0.9 - 0.86) / 0.85, about 0.047.
		shaderUniformValues[7] = 0.86f;
		shaderUniformValues[8] = 4;
	}
	
	@Override
	public Object getValue() {
		// Inverse of setValue. Slot 7 must hold a Float, or the cast throws.
		float v = (0.9f - (Float)shaderUniformValues[7]) / 0.85f;
		return v;
	}

	@Override
	public void setValue(Object value) {
		Float v = (Float)value;
		// Maps input 0 to 0.9 and input 1 to 0.05, so larger inputs lower the stored uniform. A
		// null value throws when it is unboxed.
		v = 0.9f - v * 0.85f;
		shaderUniformValues[7] = v;
	}
	
	@Override
	public BaseOverlay[] createOverlays(Context ctx) {
		InteractiveBarOverlay baseOverlay = InteractiveBarOverlay.getColorInstance(ctx);
		baseOverlay.setFilter(this);
		layers[0] = baseOverlay;
		return layers;
	}

	@Override
	public String getName() {
		return "Instant";
	}
}
