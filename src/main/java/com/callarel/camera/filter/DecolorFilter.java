/*
 * Defines a decolor camera effect whose strength is stored inverted in uniform slot 4 (dcolor) and
 * adjusted through one color bar overlay returned by createOverlays.
 */
package com.callarel.camera.filter;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.callarel.camera.control.BaseOverlay;
import com.callarel.camera.control.InteractiveBarOverlay;
import com.callarel.vida.R;
import com.callarel.vida.VidaApp;

public class DecolorFilter extends Effect {

  BaseOverlay effects[] = new BaseOverlay[1];
  public DecolorFilter() {
    super( new String [] { "frame", "fDir",
        "", "",
        "dcolor" });
  }

  @Override
  public Drawable getIcon() {
    return VidaApp.getAppResources().getDrawable(R.drawable.cf_decolor);
  }

  @Override
  public String getDisplayName() {
    return VidaApp.getAppResources().getString(R.string.cf_decolor);
  }

  @Override
  public int getEffectId() {
    return EffectType.DECOLOR.value;
  }

  @Override
  public String getFragmentShader() {
    return "";
  }

  @Override
  public void initDefaultUniforms(Object[] values) {
    super.initDefaultUniforms(values);
    // 0.15 is the lowest level setValue can store, and it reads back as the bar value (1 - 0.15) /
    // 0.85 = 1.
    values[4] = 0.15f;
  }

  @Override
  public Object getValue() {
    return (1f - ((Float)shaderUniformValues[4])) / 0.85f;
  }

  @Override
  public void setValue(Object value) {
    // The mapping is inverted: value 0 stores 1.0 and value 1 stores 0.15, so raising the bar
    // lowers dcolor, and getValue undoes this.
    shaderUniformValues[4] = (1f - ((Float)value) * 0.85f);
  }

  @Override
  public BaseOverlay[] createOverlays(Context context) {
    InteractiveBarOverlay barOverlay
        = InteractiveBarOverlay.getColorInstance(context);
    barOverlay.setFilter(this);
    // Overwrites slot 0 of the shared field array, so every call returns the same array instance.
    effects[0] = barOverlay;
    return effects;
  }

  @Override
  public String getName() {
    return "Decolor";
  }


}
