/*
 * Subclasses BlurFilter, returning empty vertex and fragment shader strings and forwarding the
 * horizontal flag unchanged to the parent constructor.
 */
package com.callarel.camera.filter;

public class HorizontalOverlayBeta extends BlurFilter {
    @Override
    public String getVertexShader() {
        return "";
    }

    @Override
    public String getFragmentShader() {
        return "";
    }

    public HorizontalOverlayBeta(boolean horizontal) {
        super(horizontal);
    }
}
