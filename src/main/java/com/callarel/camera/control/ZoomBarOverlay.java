/*
 * Provides a horizontal three-piece bar with a sliding thumb near the bottom of the view;
 * subclasses supply the cap images and the zoom range, level and setter. Pressing the left or
 * right end starts a loop that steps the level down or up every 200 ms until release. Pressing the
 * middle starts a drag whose x position maps to a level. The bar draws and handles touches only
 * while barVisible is set. show sets barVisible only when the subclass reports zoom available and
 * setEnabled has enabled the bar.
 */
package com.callarel.camera.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.callarel.util.DeviceUtils;
import com.callarel.vida.R;

/**
 * The abstract overlay of ZoomBar to implement zoom bar frames.
 * 
 */
public abstract class ZoomBarOverlay extends BaseOverlay implements
		GestureDetector.OnGestureListener {

	private Rect leftCapRect;
	private Bitmap leftCapBitmap;
	private Rect barRect;
	private Bitmap barBitmap;
	private Rect rightCapRect;
	private Bitmap rightCapBitmap;
	private Rect thumbRect;
	private Bitmap thumbBitmap;

	private Rect zoomOutArea;
	private Rect barArea;
	private Rect zoomInArea;

	private int thumbMinX;
	private int thumbMaxX;

	private volatile boolean barVisible;
	private volatile boolean zoomingIn;
	private volatile boolean zoomingOut;
	private volatile boolean dragging;
	private boolean enabled;

	public ZoomBarOverlay(Context context) {
		initBitmaps(context);
		gestureDetector = new GestureDetector(context, this);
	}

	private void initBitmaps(Context context) {
		barVisible = false;

		leftCapBitmap = createLeftCapBitmap(context);
		barBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.camera_zoom_bar2);
		rightCapBitmap = createRightCapBitmap(context);
		thumbBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.camera_zoom_btn);

		leftCapRect = new Rect();
		barRect = new Rect();
		rightCapRect = new Rect();
		thumbRect = new Rect();

		zoomOutArea = new Rect();
		barArea = new Rect();
		zoomInArea = new Rect();
	}

	@Override
	public void layout(int left, int top, int right, int bottom) {
		int pad = DeviceUtils.dpToPxAdjusted(10);
		right = right - DeviceUtils.dpToPxAdjusted(42);
		int capWidth = DeviceUtils.dpToPxAdjusted(50);
		int barHeight = DeviceUtils.dpToPxAdjusted(32);
		int cwidththumb = DeviceUtils.dpToPxAdjusted(25);
		int cheightthumb = DeviceUtils.dpToPxAdjusted(18);
		int cthumbpad = DeviceUtils.dpToPxAdjusted(35);

		// Measures from the view's own top, so the bar's bottom sits pad above the bottom of the
		// given height. For example, top 0, bottom 1920 and pad 30 give 1890, and with a 96 px bar
		// the top is 1794.
		bottom = bottom - top -0 - pad;
		top = bottom - barHeight;
		// the touch areas span the whole bar width without padding
		int outerLeft = left;
		int outerRight = right;
		int innerLeft = left + pad;
		int innerRight = right - pad;

		left += pad;
		right -= pad;

		left = left + capWidth;
		right = right - capWidth;
		int thumbbottompad = (barHeight - cheightthumb) / 2;

		leftCapRect.set(innerLeft, top, left, bottom);
		barRect.set(left, top, right, bottom);
		rightCapRect.set(right, top, innerRight, bottom);
		// The thumb rect sits at x 0, centred vertically in the bar; draw shifts it right to the
		// level's position.
		thumbRect.set(0, top + thumbbottompad, cwidththumb, bottom
				- thumbbottompad);

		// These bound the thumb's left edge: level 0 puts it at thumbMinX and maxZoom at
		// thumbMaxX.
		thumbMinX = outerLeft + cthumbpad;
		thumbMaxX = outerRight - cthumbpad - cwidththumb;
		int mintouchx = outerLeft + cthumbpad;
		int maxtouchx = innerRight - cthumbpad;

		// The three touch areas split the bar horizontally into zoom-out, drag and zoom-in zones,
		// each reaching pad above and below the drawn bar.
		zoomOutArea.set(outerLeft, top - pad, mintouchx, bottom + pad);
		barArea.set(mintouchx, top - pad, maxtouchx, bottom + pad);
		zoomInArea.set(maxtouchx, top - pad, outerRight, bottom + pad);
	}

	@Override
	public boolean onTouch(MotionEvent e) {
		boolean result = false;
		if (barVisible) {
			int x = (int) e.getX();
			int y = (int) e.getY();
			if (e.getAction() == MotionEvent.ACTION_DOWN) {
				if (zoomOutArea != null && zoomOutArea.contains(x, y)) {
					zoomingOut = true;
					zoomingIn = false;
					// Removing the pending callback first keeps a single loop running, so repeated
					// presses do not double the step rate.
					handler.removeCallbacks(zoomRunnable);
					handler.post(zoomRunnable);
					result = true;
				} else if (zoomInArea != null && zoomInArea.contains(x, y)) {
					zoomingOut = false;
					zoomingIn = true;
					handler.removeCallbacks(zoomRunnable);
					handler.post(zoomRunnable);
					result = true;
				} else if (barRect != null && barArea.contains(x, y)) {
					dragging = true;
					result = true;
				}
			} else if (e.getAction() == MotionEvent.ACTION_UP
					|| e.getAction() == MotionEvent.ACTION_CANCEL) {
				if (zoomingIn || zoomingOut) {
					zoomingOut = false;
					zoomingIn = false;
					handler.removeCallbacks(zoomRunnable);
				}
				// Runs on every release or cancel while the bar is visible, whether or not a zoom
				// or drag was under way.
				onZoomStop();
				if (dragging) {
					dragging = false;
					result = true;
				}
			} else if (e.getAction() == MotionEvent.ACTION_MOVE && dragging) {
				result = gestureDetector.onTouchEvent(e); // handle dragging
			}
		}
		return result;
	}

	private Runnable zoomRunnable = new Runnable() {

		@Override
		public void run() {
			// v stays -1 when no step applies, for example when zooming in at maxZoom; zooming out
			// at 0 still sets 0 again.
			int v = -1;
			if (zoomingIn && getZoomLevel() < getMaxZoom()) {
				v = Math.min(getZoomLevel() + getZoomStep(), getMaxZoom());
			}
			if (zoomingOut && getZoomLevel() >= 0) {
				v = Math.max(getZoomLevel() - getZoomStep(), 0);
			}
			if (v >= 0) {
				setZoomLevel(v);
			}
			// The loop reschedules itself as long as a direction flag is set, so clearing the
			// flags through hide, stopZoomIn or stopZoomOut ends it at the next tick.
			if (zoomingIn || zoomingOut) {
				handler.postDelayed(zoomRunnable, 200);
			}
		}
	};

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (getMaxZoom() > 0 && barVisible) {
			canvas.drawBitmap(leftCapBitmap, null, leftCapRect, null);
			canvas.drawBitmap(barBitmap, null, barRect, null);
			canvas.drawBitmap(rightCapBitmap, null, rightCapRect, null);
			canvas.save();
			// With thumbMinX 100, thumbMaxX 1000 and maxZoom 9, each level is 100 px, so level 2
			// draws the thumb at x 300. The getMaxZoom() > 0 check keeps this division away from
			// zero.
			int pos = (int) (thumbMinX + getZoomLevel()
					* ((thumbMaxX - thumbMinX) * 1.0f / getMaxZoom()));
			canvas.translate(pos, 0);
			canvas.drawBitmap(thumbBitmap, null, thumbRect, null);
			canvas.restore();
		}
	}

	@Override
	public void show() {
		if (isZoomAvailable() && enabled) {
			barVisible = true;
		}
	}

	@Override
	public void hide() {
		barVisible = false;
		zoomingIn = false;
		zoomingOut = false;
	}

	protected abstract Bitmap createLeftCapBitmap(Context context);

	protected abstract Bitmap createRightCapBitmap(Context context);

	protected abstract void setZoomLevel(int zoomLevel);

	protected abstract int getMaxZoom();

	protected abstract int getZoomLevel();

	protected abstract int getZoomStep();

	protected abstract boolean isZoomAvailable();

	protected abstract void onZoomStop();

	public void stopZoomIn() {
		zoomingIn = false;
	}

	public void stopZoomOut() {
		zoomingOut = false;
	}

	public void setEnabled(boolean enable) {
		this.enabled = enable;
		// Disabling hides the bar and clears the zoom direction flags; enabling shows it only if
		// zoom is available.
		if (!enabled) {
			hide();
		} else {
			show();
		}
		notifyControlChanged();
	}

	private GestureDetector gestureDetector;

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		boolean result = false;
		if (dragging) {
			// Inverts the draw mapping, rounds to the nearest level and clamps to 0–maxZoom. With
			// the same numbers, a finger at x 560 gives (560 - 100) / 100 = 4.6, which rounds to
			// level 5.
			float step = (thumbMaxX - thumbMinX) * 1.0f / getMaxZoom();
			int xstep = Math.round((e2.getX() - thumbMinX)
					/ step);
			xstep = Math.min(getMaxZoom(), xstep);
			xstep = Math.max(0, xstep);
			setZoomLevel(xstep);
			result = true;
		}
		return result;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

}
