/*
 * Defines the unfiltered effect, whose only adjustable uniform is exposure at index 4. The
 * interactive bar reads and writes it through getValue and setValue, which shift it by 0.5 so that
 * an exposure of 0 shows as 0.5.
 */
package com.callarel.camera.filter;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.callarel.camera.control.BaseOverlay;
import com.callarel.camera.control.InteractiveBarOverlay;
import com.callarel.vida.R;
import com.callarel.vida.VidaApp;

public class OriginalFilter extends Effect {	
	BaseOverlay[] overlays = new BaseOverlay[1];

	public OriginalFilter() {
		super(new String[]{"frame", "fDir", "fAdj", "tAdj", "exposure"});
	}
	
	@Override
	public Drawable getIcon() {
		return VidaApp.getAppResources().getDrawable(R.drawable.cf_original);
	}
	
	@Override
	public String getDisplayName() {
		return VidaApp.getAppResources().getString(R.string.cf_original);
	}
	
	@Override
	public int getEffectId() {
		return EffectType.ORIGINAL.value;
	}

	@Override
	public void initDefaultUniforms(Object[] paras) {
		super.initDefaultUniforms(paras);
        // Exposure starts at 0, so getValue reports 0.5 until it is changed.
        paras[4] = (float)0;
    }
	
	@Override
	public Object getValue() {
		return ((Float) shaderUniformValues[4]) + 0.5f;
	}

	@Override
	public void setValue(Object value) {
		// Reverses the 0.5 shift from getValue, so 0.8 becomes exposure 0.3. The value must be a
		// Float.
		shaderUniformValues[4] = ((Float) value) - 0.5f;
	}

	@Override
	public String getName() {
		return "Original";
	}
	
	@Override
	public BaseOverlay[] createOverlays(Context context) {
		InteractiveBarOverlay barOverlay = InteractiveBarOverlay.getInteractiveInstance(context);
		barOverlay.setFilter(this);
		// Slot 0 is overwritten on each call, so every call returns the same array.
		overlays[0] = barOverlay;
		return overlays;
	}

}
