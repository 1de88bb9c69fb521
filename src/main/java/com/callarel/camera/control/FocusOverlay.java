/*
 * Shows a focus marker where the user taps, asks the controller to focus there, then fades the
 * marker out. A tap inside the central 80% of the view sets the marker to full opacity. Each draw
 * then lowers the paint alpha by 25, and fadeRunnable keeps requesting redraws every 100 ms until
 * the alpha reaches 0. The marker position is kept as fractions, so draw recomputes its pixels
 * from the current view size.
 */
package com.callarel.camera.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.callarel.camera.CameraController;
import com.callarel.util.DeviceUtils;
import com.callarel.vida.R;

/**
 * The overlay for controling the focus point of the camera.
 * 
 */
public class FocusOverlay extends BaseOverlay {

	
	private Bitmap focusBitmap;
	private Paint paint;
	
	private CameraController agent;
	
	private int focusSize;
	private float focusX = 0.5f;
	private float focusY = 0.5f;
	
	private Runnable fadeRunnable = new Runnable() {
		
		@Override
		public void run() {
			notifyControlChanged();
			if (paint.getAlpha() > 0) {
				// It reposts itself only while the marker is still visible, so the loop ends on
				// its own once the alpha hits 0.
				handler.postDelayed(fadeRunnable, 100);
			}
		}
	};
	
	public FocusOverlay(Context context, CameraController agent) {
		initView(context);
		this.agent = agent;
	}
	
	private void initView(Context context) {
		focusBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.compoments_focusing);
		focusSize = DeviceUtils.dpToPxAdjusted(80);
		paint = new Paint();
		paint.setAlpha(0);
		paint.setDither(true);
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
	}

	@Override
	public void reset() {
		focusX = 0.5f;
		focusY = 0.5f;
		hideFocus();
	}

	@Override
	public boolean onTouch(MotionEvent e) {
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			handleTouchFocus(e);
		}
		return false;
	}
	
	/**
	 * Return true if handled touch focus.
	 */
	private boolean handleTouchFocus(MotionEvent e) {
		boolean hided = true;
		if (agent != null && agent.canFocus()) {
			float fx = e.getX() / getViewWidth();
			float fy = e.getY() / getViewHeight();
			// Taps within 10% of any edge are ignored and hide the marker instead; for example, x
			// 50 in a 1080-wide view gives 0.046, which is rejected.
			if (fx > 0.1 && fx < 0.9 && fy > 0.1 && fy < 0.9) {
				focusX = fx;
				focusY = fy;
				agent.focusAt(fx, fy);
				hided = false;
			}
		}
		if (hided) {
			hideFocus();
		} else {
			paint.setAlpha(255);
		}
		return !hided;
	}
	
	public void startFade() {
		handler.removeCallbacks(fadeRunnable);
		// Starts from at least half opacity (128), so a faded or hidden marker reappears; from
		// 128, six draws (103, 78, 53, 28, 3, 0) bring it to 0.
		paint.setAlpha(Math.max(128, paint.getAlpha()));
		fadeRunnable.run();
	}
	
	public void hideFocus() {
		// Runs the fade loop, so the icon disappears as draw() fades it.
		handler.removeCallbacks(fadeRunnable);
		fadeRunnable.run();
	}
	
	@Override
	public void draw(Canvas canvas) {
		if (paint.getAlpha() > 0) {
			int width = getViewWidth();
			int height = getViewHeight();
			
			int tx = (int) (width * focusX);
			int ty = (int) (height * focusY);
			canvas.save();
			canvas.translate(tx, ty);
			canvas.rotate(agent.getOrientation());

			Rect dst = new Rect(- focusSize / 2, - focusSize / 2, focusSize / 2, focusSize / 2);
			canvas.drawBitmap(focusBitmap, null, dst, paint);
			
			canvas.restore();
			// From 255 the alpha falls 255, 230, ... 5, 0, so the marker disappears after eleven
			// draws.
			paint.setAlpha(Math.max(0, paint.getAlpha() - 25));
		}
	}
	
}
