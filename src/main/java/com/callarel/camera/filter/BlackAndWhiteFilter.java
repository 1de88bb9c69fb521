/*
 * Configures a black-and-white effect whose one adjustable uniform is contrast, at index 4 of the
 * uniform name list, edited through a single interactive bar overlay bound to this instance.
 * setValue maps the slider value into the stored uniform and getValue applies the inverse, so a
 * value written and read back round-trips.
 */
package com.callarel.camera.filter;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.callarel.camera.control.BaseOverlay;
import com.callarel.camera.control.InteractiveBarOverlay;
import com.callarel.vida.R;
import com.callarel.vida.VidaApp;

public class BlackAndWhiteFilter extends Effect{

	BaseOverlay[] slots = new BaseOverlay[1];
	
	public BlackAndWhiteFilter()
	{
		super(new String[] { "frame", "fDir", "", "","contrast"});
	}
	
	@Override
	public int getEffectId() {
		return EffectType.BLACKANDWHITE.value;
	}

	@Override
	public String getFragmentShader() {
		return "";
	}

	@Override
	public void initDefaultUniforms(Object[] shaderUniformValues) {
		super.initDefaultUniforms(shaderUniformValues);
		// The stored default of 0.0 reads back through getValue as 0.5 / 0.6, about 0.83.
		shaderUniformValues[4] = 0.0f;
	}

	// The contrast uniform maps linearly from the slider value (value * 0.6 - 0.5)
	@Override
	public Object getValue() {
		// Inverts setValue: a stored -0.5 gives 0, and a stored 0.1 gives 1.0.
		return (((Float)shaderUniformValues[4])+0.5f)/0.6f;
	}

	@Override
	public void setValue(Object obj) {
		shaderUniformValues[4] = ((Float)obj)*0.6f - 0.5f;
	}

	@Override
	public BaseOverlay[] createOverlays(Context context) {
		InteractiveBarOverlay barOverlay = InteractiveBarOverlay.getInteractiveInstance(context);
		barOverlay.setFilter(this);
		// Replaces any overlay left in the slot by an earlier call.
		slots[0] = barOverlay;
		return slots;	
	}

	@Override
	public Drawable getIcon() {
		return VidaApp.getAppResources().getDrawable(R.drawable.cf_bw);
	}

	@Override
	public String getDisplayName() {
		return VidaApp.getAppResources().getString(R.string.cf_blackandwhite);
	}
	
	@Override
	public String getName() {
		return "";
	}
}
