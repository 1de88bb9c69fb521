/*
 * Configures a beauty effect whose one adjustable uniform is exposure, at index 4 of the uniform
 * name list. setValue and getValue convert between the slider value and that stored uniform, and
 * createOverlays binds an interactive bar overlay to this instance so the bar's edits go through
 * those two methods.
 */
package com.callarel.camera.filter;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.callarel.camera.control.BaseOverlay;
import com.callarel.camera.control.InteractiveBarOverlay;
import com.callarel.vida.R;
import com.callarel.vida.VidaApp;

public class BeautyFilter extends Effect
{

	/**
	 * One-element array returned by createOverlays, which overwrites its single slot on each call.
	 */
	BaseOverlay[] slots = new BaseOverlay[1];
	
	public BeautyFilter()
	{
		super(new String[] { "frame", "fDir", "", "","exposure"});
	}
	
	@Override
	public int getEffectId() {
		return EffectType.BEAUTY.value;
	}

	@Override
	public String getFragmentShader() {
		return "";	
	}

	@Override
	public String getVertexShader() {
		return "";
	}
	
	@Override
	public void initDefaultUniforms(Object[] shaderUniformValues) {
		super.initDefaultUniforms(shaderUniformValues);
		// The stored default of 0.8 reads back through getValue as 0.8 / 1.6 = 0.5.
		shaderUniformValues[4] = 0.8f;
	}
	
	// The exposure uniform is stored scaled by 1.6 relative to the slider value
	@Override
	public Object getValue() {
		return ((Float)shaderUniformValues[4])/1.6f;
	}

	@Override
	public void setValue(Object obj) {
		// The argument must be a non-null Float, since it is unboxed; a slider value of 1.0 stores
		// 1.6.
		shaderUniformValues[4] = ((Float)obj)*1.6f;
	}

	@Override
	public BaseOverlay[] createOverlays(Context context) 
	{
		InteractiveBarOverlay barOverlay = InteractiveBarOverlay.getInteractiveInstance(context);
		barOverlay.setFilter(this);
		slots[0] = barOverlay;
		return slots;		
	}

	@Override
	public Drawable getIcon() {
		return VidaApp.getAppResources().getDrawable(R.drawable.cf_beauty);
	}

	@Override
	public String getDisplayName() {
		return VidaApp.getAppResources().getString(R.string.cf_beauty);
	}
	
	@Override
	public String getName() {
		return "Beauty";
	}
}
