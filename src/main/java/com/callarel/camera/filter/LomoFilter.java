/*
 * Builds a camera effect whose single exposure uniform is set from an interactive bar overlay and
 * combined with one overlay lookup table. Index 4 of the constructor's name list is exposure and
 * index 5 the LUT, matching the positions initDefaultUniforms fills and getValue and setValue read
 * and write.
 */
package com.callarel.camera.filter;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.callarel.camera.control.BaseOverlay;
import com.callarel.camera.control.InteractiveBarOverlay;
import com.callarel.vida.R;
import com.callarel.vida.VidaApp;

public final class LomoFilter extends Effect {
    BaseOverlay[] overlays = new BaseOverlay[1];

    public LomoFilter() {
        super(new String[] {
                        // textures
                        "frame", "fDir", "", "",

                        // uniform
                        "exposure",

                        // luts
                        "overlay"
                },
                new String[0],
                new char[][] {BlendLuts.getOverlayLut()});
    }

    @Override
    public Drawable getIcon() {
        return VidaApp.getAppResources().getDrawable(R.drawable.cf_lomo);
    }

    @Override
    public String getDisplayName() {
        return VidaApp.getAppResources().getString(R.string.cf_lomo);
    }

    @Override
    public int getEffectId() {
        return EffectType.LOMO.value;
    }

    @Override
    public String getFragmentShader() {
        return "";
    }

    @Override
    public void initDefaultUniforms(Object[] rs) {
        super.initDefaultUniforms(rs);
        // Exposure starts at 0, which getValue reports as bar position 0.5.
        rs[4] = 0f;
        rs[5] = 1;
    }

    @Override
    public Object getValue() {
        // Shifts exposure up by 0.5, so exposure -0.5 reads as 0 and 0.5 reads as 1.
        return (float) shaderUniformValues[4] + 0.5f;
    }

    @Override
    public void setValue(Object r) {
        // Inverse shift of getValue, for example 0.8 stores exposure 0.3; the argument must be a
        // boxed Float or the cast throws.
        shaderUniformValues[4] = (float) r - 0.5f;
    }

    @Override
    public BaseOverlay[] createOverlays(Context context) {
        InteractiveBarOverlay barOverlay = InteractiveBarOverlay.getInteractiveInstance(context);
        barOverlay.setFilter(this);
        // Replaces slot 0 and returns the same one-element array on every call.
        overlays[0] = barOverlay;
        return overlays;
    }

    @Override
    public String getName() {
        return "Lomo";
    }
}
