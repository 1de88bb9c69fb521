/*
 * Draws three lines of diagnostic text near the top-right corner of the control view. They show
 * whether the controller uses texture preview, the last touch point as a fraction of the view
 * size, and the controller's zoomSpeed value under an "fps" label. Touches are recorded but never
 * consumed, so other overlays still receive them.
 */
package com.callarel.camera.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.callarel.camera.CameraController;
import com.callarel.util.DeviceUtils;

/**
 * The overlay for showing the debug info of the camera control view.
 * 
 */
public class DebugInfoOverlay extends BaseOverlay {

	private Paint paint;
	
	private CameraController agent;
	
	private float touchX = 0.5f;
	private float touchY = 0.5f;
	
	public DebugInfoOverlay(Context context, CameraController agent) {
		initPaint(context);
		this.agent = agent;
	}
	
	private void initPaint(Context context) {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(14);
	}
	
	@Override
	public boolean onTouch(MotionEvent e) {
		// Divides by the view size to get 0–1 fractions; for example, x 540 in a 1080-wide view
		// gives 0.50.
		touchX = e.getX() / getViewWidth();
		touchY = e.getY() / getViewHeight();
		return false;
	}
	
	@Override
	public void draw(Canvas canvas) {
		int width = getViewWidth();
		
		canvas.save();
		canvas.translate(width - DeviceUtils.dpToPxAdjusted(100), DeviceUtils.dpToPxAdjusted(80));
		canvas.drawText(String.format("useapi14: %b", 
				agent.usesTexturePreview()), 0, 0, paint);
		canvas.drawText(String.format("touch: (%.2f, %.2f)", touchX, touchY), 0, 20, paint);
		canvas.drawText(String.format("fps: %.2f", agent.zoomSpeed), 0, 40, paint);
		canvas.restore();
	}

}
