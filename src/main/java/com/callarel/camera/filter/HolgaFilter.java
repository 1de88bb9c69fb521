/*
 * Defines the Holga camera effect: six uniform slots, one texture and no lookup tables, with slot
 * 4 holding a selection index. That index has three writers that all share the inherited uniform
 * array entry. initDefaultUniforms sets its default, the four-frame toggle overlay from
 * createOverlays updates it when the user changes the selection, and getValue and setValue read or
 * write it directly.
 */
package com.callarel.camera.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.callarel.camera.control.BaseOverlay;
import com.callarel.camera.control.BitmapToggleControl;
import com.callarel.vida.R;
import com.callarel.vida.VidaApp;

public class HolgaFilter extends Effect {
	/**
	 * Cached overlay array. It is built on the first createOverlays call and returned unchanged on
	 * every later call.
	 */
	private BaseOverlay[] layers;
	public HolgaFilter() {
		super(new String[] {"", "", "", "", "", ""}, 
					new String[] {"res/raw/holga_tex.png"}, 
					(char[][]) null);
	}

	@Override
	public Drawable getIcon() {
		return VidaApp.getAppResources().getDrawable(R.drawable.cf_holga);
	}
	@Override
	public String getDisplayName() {
		return VidaApp.getAppResources().getString(R.string.cf_holga);
	}
	@Override
	public int getEffectId() {
		return EffectType.HOLGA.value;
	}
	@Override
	public String getVertexShader() {
		return "";
	}
	@Override
	public String getFragmentShader() {
		return "";
	}
	
	public void initDefaultUniforms(Object[] shaderUniformValues) {
		super.initDefaultUniforms(shaderUniformValues);
		// Slot 4 starts at 0, and the toggle listener later overwrites this same slot with its
		// selected index.
		shaderUniformValues[4] = 0;
		shaderUniformValues[5] = 1;
	}
	
	@Override
	public BaseOverlay[] createOverlays(final Context ctx) {
		// Later calls reuse the first toggle, so the ctx passed then is ignored and no new bitmaps
		// are decoded.
		if (layers == null) {
			layers = new BaseOverlay[1] ;
			BitmapToggleControl toggle = new BitmapToggleControl(ctx);

			Bitmap src1 = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.camera_holga_selector1);
			Bitmap src2 = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.camera_holga_selector2);
			Bitmap src3 = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.camera_holga_selector3);
			Bitmap src4 = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.camera_holga_selector4);
			// The frame order here sets which index the listener reports for each bitmap.
			Bitmap[] bmps = new Bitmap[] {src1, src2, src3, src4};
			
			toggle.setFrames(bmps);
			toggle.setListener(new BitmapToggleControl.ToggleListener() {
				@Override
				public void onChanged(int index) {
					// This stores an autoboxed Integer, so getValue returns whatever object was
					// last placed here: an Integer from the toggle, or the value given to
					// setValue.
					shaderUniformValues[4] = index;
				}
			});
			layers[0] = toggle;
		}
		return layers;
	}
	
	@Override
	public Object getValue() {
		return shaderUniformValues[4];
	}
	
	@Override
	public void setValue(Object value) {
		shaderUniformValues[4] = value;
	}

	@Override
	public String getName() {
		return "Holga";
	}
}
