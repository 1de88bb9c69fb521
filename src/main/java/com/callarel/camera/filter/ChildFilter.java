/*
 * Defines a camera effect whose one adjustable setting lives in uniform slot 4 and is shown
 * through a single interactive bar overlay; getValue and setValue convert between a bar value and
 * that stored uniform.
 */
package com.callarel.camera.filter;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.callarel.camera.control.BaseOverlay;
import com.callarel.camera.control.InteractiveBarOverlay;
import com.callarel.vida.R;
import com.callarel.vida.VidaApp;

public final class ChildFilter extends Effect {

  public ChildFilter() {
    super( new String [] { "", "", "", "", "" });
  }

  BaseOverlay effects[] = new BaseOverlay[1];

  @Override
  public Drawable getIcon() {
    return VidaApp.getAppResources().getDrawable(R.drawable.cf_child);
  }

  @Override
  public String getDisplayName() {
    return VidaApp.getAppResources().getString(R.string.cf_child);
  }

  @Override
  public int getEffectId() {
    return EffectType.CHILD.value;
  }

  @Override
  public String getFragmentShader() {
    return "";
  }

  @Override
  public void initDefaultUniforms(Object[] values) {
    super.initDefaultUniforms(values);
    // The default 0.915 reads back as the bar value (0.915 - 0.6) / 0.4 = 0.7875.
    values[4] = 0.915f;
  }

  @Override
  public Object getValue() {
    return (((Float)shaderUniformValues[4]) - 0.6f) / 0.4f;
  }

  @Override
  public void setValue(Object value) {
    // Maps a value from 0..1 onto 0.6..1.0; the value must be a Float, or the cast throws.
    shaderUniformValues[4] = (((Float)value) * 0.4f + 0.6f);
  }

  @Override
  public BaseOverlay[] createOverlays(Context context) {
    InteractiveBarOverlay barOverlay
        = InteractiveBarOverlay.getInteractiveInstance(context);
    barOverlay.setFilter(this);
    // The same one-slot array is reused, so each call replaces the overlay returned earlier.
    effects[0] = barOverlay;
    return effects;
  }

  @Override
  public String getName() {
    return "Child";
  }


}
