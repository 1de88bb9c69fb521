/*
 * Configures one pass of a blur that runs along a single axis, fixed at construction as horizontal
 * or vertical. Its setters write into slots of the inherited uniform value array, in the order of
 * the names given to the super constructor: offset 2, point 3, type 4, radius 5, mask 6, angle 7,
 * scale 8. setCenter must run before applyDrag, because applyDrag measures the drag point from
 * that center. The static factories return shared prebuilt instances chosen by frame size, so all
 * callers that get the same instance also share its state.
 */
package com.callarel.camera.filter;

import android.graphics.PointF;
import android.util.FloatMath;

import com.callarel.camera.CameraTransform;
import com.callarel.gl.Vec2;
import com.callarel.gl.Veci2;

public abstract class BlurFilter extends EffectBase {
	private boolean horizontal;
	public static final HorizontalOverlayBeta DEFAULT_HORIZONTAL = new HorizontalOverlayBeta(true);
	public static final HorizontalOverlayBeta DEFAULT_VERTICAL = new HorizontalOverlayBeta(false);
	public static final HorizontalOverlayGamma SMALL_HORIZONTAL = new HorizontalOverlayGamma(true);
	public static final HorizontalOverlayGamma SMALL_VERTICAL = new HorizontalOverlayGamma(false);
	public static final BlurMedium MEDIUM_HORIZONTAL = new BlurMedium(true);
	public static final BlurMedium MEDIUM_VERTICAL = new BlurMedium(false);
	public static final HorizontalOverlayAlpha LARGE_HORIZONTAL = new HorizontalOverlayAlpha(true);
	public static final HorizontalOverlayAlpha LARGE_VERTICAL = new HorizontalOverlayAlpha(false);
	
	private PointF center;
	/**
	 * Volatile, so a value written by setType on one thread is visible to applyDrag on another.
	 */
	private volatile int type;
	
	public BlurFilter(boolean horizontal) {
		super(new String[]{"frame", "fDir", "offset", "point", "type", "radius", "mask", "angle", "scale"}, null);
		this.horizontal = horizontal;
	}
	
	@Override
	public void initDefaultUniforms(Object[] params) {
		params[0] = 0;
		params[1] = new Veci2(CameraTransform.Rotation.NORMAL.code, 0);
		params[7] = 0.0f;
	}
	
	
	/**
	 * The offset is one texel along the blur axis only; for example, a horizontal pass at 1280x720
	 * gives (1/1280, 0). The scale shrinks the shorter side relative to the longer one, giving (1,
	 * 0.5625) for that size.
	 */
	public void setTexelStep(int width, int height, float zoom) {
		if (horizontal)
			shaderUniformValues[2] = new Vec2(1.0f/width, 0f);
		else
			shaderUniformValues[2] = new Vec2(0f, 1.0f/height);
		
		if (width < height) {
			shaderUniformValues[8] = new Vec2(1.0f * width / height, 1f);
		} else {
			shaderUniformValues[8] = new Vec2(1f, 1.0f * height/width);
		}
	}
	
	public void setCenter(PointF tp) {
		center = tp;
		shaderUniformValues[3] = new Vec2(tp.x, tp.y);
	}
	
	public void setType(int type) {
		this.type = type;
		shaderUniformValues[4] = this.type;
	}
	
	public void setMask(float mask) {
		shaderUniformValues[6] = mask;
	}
	
	public void applyDrag(PointF mp, float pinch) {
		// Dereferences center, so applyDrag throws if setCenter has not been called yet. Types
		// other than 1 and 2 leave every uniform unchanged.
		PointF dp = new PointF(mp.x - center.x, mp.y - center.y);
		switch (type) {
		// The radius is 1.5 times the distance from the center; for example, dp = (3, 4) gives
		// 7.5.
		case 1:
			shaderUniformValues[5] = 1.5*FloatMath.sqrt(dp.x * dp.x + dp.y * dp.y);
			break;
		
		case 2:
			float tangle;
			// Inside the 0.1 box around the center the angle is 0, which avoids atan of 0/0.
			// Elsewhere it is pi/2 + atan(dx/dy); dx = dy = 1 gives 3pi/4, and dy = 0 with dx >=
			// 0.1 gives pi.
			if (Math.abs(dp.x) < 0.1 && Math.abs(dp.y) < 0.1)
				tangle = 0f;
			else
				tangle = (float)(0.5 * Math.PI + Math.atan(dp.x/dp.y));
			
			// Only a pinch above 1 grows the radius: a pinch of 1.5 gives 0.4, and any pinch at or
			// below 1 gives 0.
			float radius = 0.8f * (Math.max(pinch, 1f) - 1.0f);
			
			shaderUniformValues[5] = radius;
			shaderUniformValues[7] = tangle;
		}
	}
	
	
	/**
	 * Both sides must fit within a bound: 800x600 is small, while 1024x1700 is large because its
	 * height exceeds 1600.
	 */
	public static BlurFilter forSizeVertical(int width, int height) {
		if (width <= 800 && height <= 800)
			return SMALL_VERTICAL;
		else if (width <= 1600 && height <= 1600)
			return MEDIUM_VERTICAL;
		else
			return LARGE_VERTICAL;
	}
	
	public static BlurFilter forSizeHorizontal(int width, int height) {
		if (width <= 800 && height <= 800)
			return SMALL_HORIZONTAL;
		else if (width <= 1600 && height <= 1600)
			return MEDIUM_HORIZONTAL;
		else
			return LARGE_HORIZONTAL;
	}
}
