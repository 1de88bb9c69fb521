/*
 * Builds a camera effect with a ratio uniform adjusted by one interactive bar overlay, plus a
 * colour uniform. The constructor passes only the name list, so no lookup tables are attached.
 * Index 4 is ratio and index 5 ccolor, positions that initDefaultUniforms, getValue and setValue
 * all rely on.
 */
package com.callarel.camera.filter;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.callarel.camera.control.BaseOverlay;
import com.callarel.camera.control.InteractiveBarOverlay;
import com.callarel.gl.Vec3;
import com.callarel.vida.R;
import com.callarel.vida.VidaApp;

public final class MatrixFilter extends Effect {
    BaseOverlay[] overlays = new BaseOverlay[1];

    public MatrixFilter() {
        super(new String[] {
                // textures
                "frame", "fDir", "", "",

                // uniforms
                "ratio",
                "ccolor",
                ""
        });
    }

    @Override
    public Drawable getIcon() {
        return VidaApp.getAppResources().getDrawable(R.drawable.cf_matrix);
    }

    @Override
    public String getDisplayName() {
        return VidaApp.getAppResources().getString(R.string.cf_matrix);
    }

    @Override
    public int getEffectId() {
        return EffectType.MATRIX.value;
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
    public void initDefaultUniforms(Object[] rs) {
        super.initDefaultUniforms(rs);
        // Ratio 0.6 appears as bar position 0.5; ccolor starts as a zero Vec3 and slot 6 as 1.0.
        rs[4] = 0.6f;
        rs[5] = new Vec3(0.0f, 0.0f, 0.0f);
        rs[6] = 1.0f;
    }

    @Override
    public Object getValue() {
        // Rescales the stored ratio from 0.2 to 1.0 into 0 to 1, so 0.2 reads as 0 and 1.0 as 1.
        return ((float) shaderUniformValues[4] - 0.2f) / 0.8f;
    }

    @Override
    public void setValue(Object r) {
        // Inverse of getValue, for example 0.5 stores 0.6; a non-Float argument fails the cast.
        shaderUniformValues[4] = (float) r * 0.8f + 0.2f;
    }

    @Override
    public BaseOverlay[] createOverlays(Context context) {
        InteractiveBarOverlay barOverlay = InteractiveBarOverlay.getInteractiveInstance(context);
        barOverlay.setFilter(this);
        // Each call rebinds the bar to this filter and reuses the same array.
        overlays[0] = barOverlay;
        return overlays;
    }

    @Override
    public String getName() {
        return "Matrix";
    }
}
