/*
 * Declares a single shared filter instance with one uniform slot and no texture paths. Its only
 * default, the integer 0, goes into that slot.
 */
package com.callarel.camera.filter;

public class ClearFrameFilter extends EffectBase {
    public static ClearFrameFilter INSTANCE=new ClearFrameFilter();
    public ClearFrameFilter() {
        super(new String[]{""}, null);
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
    public void initDefaultUniforms(Object[] uniformvalues) {
        // The superclass initDefaultUniforms is not called, so slot 0 is filled here alone.
        uniformvalues[0]=0;
    }
}
