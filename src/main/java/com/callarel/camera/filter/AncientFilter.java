/*
 * Defines a built-in effect with one shadow texture, whose slider value is mapped linearly to and
 * from the "ratio" uniform in slot 5.
 */
package com.callarel.camera.filter;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.callarel.camera.control.BaseOverlay;
import com.callarel.camera.control.InteractiveBarOverlay;
import com.callarel.vida.R;
import com.callarel.vida.VidaApp;

public class AncientFilter extends Effect {
	
	BaseOverlay[] overlays = new BaseOverlay[1];

	public AncientFilter() {
		super(new String[] {"frame", "fDir", "", "", "shadow", "ratio"}, new String[] {"res/raw/shadow.png"},
				(char[][]) null);
	}

	@Override
	public Drawable getIcon() {
		return VidaApp.getAppResources().getDrawable(R.drawable.cf_ancient);
	}

	@Override
	public String getDisplayName() {
		return VidaApp.getAppResources().getString(R.string.cf_ancient);
	}

	@Override
	public int getEffectId() {
		return EffectType.OLDTOWN.value;
	}

	@Override
	public String getFragmentShader() {
		return "";
	}
	
	@Override
	public void initDefaultUniforms(Object[] shaderUniforms) {
		super.initDefaultUniforms(shaderUniforms);
		shaderUniforms[4] = 1;
		shaderUniforms[5] = -0.25f;//to represent +0.5
	}
	
	@Override
	public Object getValue() {
		// Inverse of setValue, so the default of -0.25 reads back as (-0.25+1)/1.5 = 0.5.
		float ret = (Float) shaderUniformValues[5];
		ret = (ret+1)/1.5f;
		return ret;
	}

	@Override
	public void setValue(Object value) {
		float v = (Float) value;
		// Maps the slider range 0..1 onto -1..0.5, so 0.5 gives -0.25; the value is only stored,
		// and nothing is recomputed.
		v = v*1.5f-1;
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
		return "Ancient";
	}
}
