/*
 * Shared filter with two uniform slots and no texture paths, whose defaults are the integers 0 and
 * 1.
 */
package com.callarel.camera.filter;

public class UvFrameFilter extends EffectBase {
  public static UvFrameFilter INSTANCE=new UvFrameFilter();
  public UvFrameFilter() {
    super(new String[] {"frame","uvframe"}, null);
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
    // The superclass initDefaultUniforms is not called, so only these two slots are set.
    uniformvalues[0]=0;
    uniformvalues[1]=1;
  }
}
