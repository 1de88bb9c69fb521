/*
 * Declares a single shared filter instance with one uniform slot and no texture paths, defaulting
 * that slot to the integer 0.
 */
package com.callarel.camera.filter;

public class NullFrameFilter extends EffectBase {
    public static NullFrameFilter INSTANCE=new NullFrameFilter();
    public NullFrameFilter() {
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
        // Unlike HistogramBlockFilter, this does not call the superclass initDefaultUniforms.
        uniformvalues[0]=0;
    }
}
