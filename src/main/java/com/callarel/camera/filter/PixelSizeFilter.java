/*
 * Filter with four uniform slots; setPixelSize stores the per-pixel step in slot 3.
 */
package com.callarel.camera.filter;

import com.callarel.gl.Vec2;

public class PixelSizeFilter extends EffectBase {
  public static PixelSizeFilter INSTANCE=new PixelSizeFilter();
  public PixelSizeFilter() {
    super(new String[] {"frame", "fDir", "", "pixel"});
  }
  @Override
  public String getFragmentShader() {
    return "";
  }

  public void setPixelSize(int w, int h) {

    // Stores reciprocals: 640 by 480 gives 1/640 and 1/480. A zero argument yields infinity, since
    // float division does not throw.
    shaderUniformValues[3]=new Vec2(1.0f/w, 1.0f/h);

  }
}
