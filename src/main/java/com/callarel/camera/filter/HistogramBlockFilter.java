/*
 * Builds a filter with eight uniform slots and one overlay lookup table from BlendLuts. Defaults
 * come from the superclass first, then slots 3 to 7 are overwritten; setRank later replaces slot
 * 6.
 */
package com.callarel.camera.filter;

import com.callarel.gl.Vec2;

public class HistogramBlockFilter extends EffectBase {
  public final static HistogramBlockFilter INSTANCE=new HistogramBlockFilter();
  public HistogramBlockFilter() {
    super(new String[] {"frame", "fDir", "", "histogram", "blocknum", "blocksize", "rank", "overlay"},null,new char[][] { BlendLuts.getOverlayLut() });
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
  public void initDefaultUniforms(Object []defuniformvalues) {
    super.initDefaultUniforms(defuniformvalues);
    defuniformvalues[3]=2;
    defuniformvalues[4]=new Vec2(12.0f,12.0f);
    // Slot 5 is the reciprocal of slot 4 (12 blocks gives 1/12 per axis), so changing one means
    // changing both.
    defuniformvalues[5]=new Vec2(1.0f/12,1.0f/12);
    defuniformvalues[6]=0.2f;
    defuniformvalues[7]=1;

  }
  public void setRank(int i) {
    // Dividing by 10.0f keeps the fraction, so setRank(2) stores 0.2f, matching the default.
    shaderUniformValues[6]=i/10.0f;
  }
}
