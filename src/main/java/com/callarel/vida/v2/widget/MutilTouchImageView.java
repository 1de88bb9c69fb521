package com.callarel.vida.v2.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Photo view that zooms with two fingers or a double tap and pans while zoomed. The base bitmap is
 * fitted into the view; the user's zoom and pan are kept apart from that fit, so getScale() is 1
 * whenever the whole photo shows. Gestures act only in the MATRIX scale type, which the caller
 * sets once the photo is loaded.
 */
public class MutilTouchImageView extends ImageView {

	public interface OnSingleTapListener {
		void onSingleTap();
	}

	private static final float MAX_ZOOM = 3f;

	private final Matrix baseMatrix = new Matrix();
	private final Matrix suppMatrix = new Matrix();
	private final Matrix displayMatrix = new Matrix();
	private final float[] values = new float[9];
	private final RectF rect = new RectF();

	private Bitmap bitmap;
	private OnSingleTapListener singleTapListener;
	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;

	public MutilTouchImageView(Context context) {
		this(context, null);
	}

	public MutilTouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (singleTapListener != null) {
					singleTapListener.onSingleTap();
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (canZoom()) {
					// A double tap toggles between the fitted photo and twice that size.
					zoomBy(getScale() > 1f ? 1f / getScale() : 2f, e.getX(), e.getY());
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (canZoom() && getScale() > 1f) {
					suppMatrix.postTranslate(-dx, -dy);
					applyMatrix();
				}
				return true;
			}
		});
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				if (canZoom()) {
					zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				}
				return true;
			}
		});
	}

	public void setSingleTapListener(OnSingleTapListener listener) {
		singleTapListener = listener;
	}

	/**
	 * Shows the bitmap as the new base for zooming, fitted and centred in the view. resetSupp
	 * drops the zoom and pan of the previous photo; center re-centres whatever zoom is kept.
	 */
	public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp, boolean center) {
		this.bitmap = bitmap;
		super.setImageBitmap(bitmap);
		if (resetSupp) {
			suppMatrix.reset();
		}
		fitBase();
		if (center) {
			applyMatrix();
		} else {
			setImageMatrix(getDisplayMatrix());
		}
	}

	/**
	 * The user's zoom over the fitted photo: 1 when the whole photo shows.
	 */
	public float getScale() {
		suppMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/**
	 * Whether the photo's edge on that side is inside the view: direction below 0 is the left
	 * edge, above 0 the right one, 0 both.
	 */
	public boolean isAtEdge(int direction) {
		if (bitmap == null) {
			return true;
		}
		RectF r = displayedRect();
		boolean left = r.left >= -1f;
		boolean right = r.right <= getWidth() + 1f;
		if (direction < 0) {
			return left;
		} else if (direction > 0) {
			return right;
		}
		return left && right;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (bitmap != null && changed) {
			fitBase();
			applyMatrix();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}

	private boolean canZoom() {
		return bitmap != null && getScaleType() == ScaleType.MATRIX;
	}

	/**
	 * Fits the bitmap into the view keeping its aspect ratio, centred.
	 */
	private void fitBase() {
		baseMatrix.reset();
		int width = getWidth();
		int height = getHeight();
		if (bitmap == null || width == 0 || height == 0) {
			return;
		}
		float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		baseMatrix.postScale(scale, scale);
		baseMatrix.postTranslate((width - bitmap.getWidth() * scale) / 2f,
				(height - bitmap.getHeight() * scale) / 2f);
	}

	private void zoomBy(float factor, float x, float y) {
		float scale = getScale();
		// Kept between the fitted size and MAX_ZOOM times it.
		float target = Math.max(1f, Math.min(MAX_ZOOM, scale * factor));
		suppMatrix.postScale(target / scale, target / scale, x, y);
		applyMatrix();
	}

	private Matrix getDisplayMatrix() {
		displayMatrix.set(baseMatrix);
		displayMatrix.postConcat(suppMatrix);
		return displayMatrix;
	}

	private RectF displayedRect() {
		rect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
		getDisplayMatrix().mapRect(rect);
		return rect;
	}

	/**
	 * Keeps the photo from leaving gaps: a side smaller than the view is centred, a larger one is
	 * held against the view's edges. Then shows the result.
	 */
	private void applyMatrix() {
		if (bitmap == null) {
			return;
		}
		RectF r = displayedRect();
		float dx = 0, dy = 0;
		if (r.width() <= getWidth()) {
			dx = (getWidth() - r.width()) / 2f - r.left;
		} else if (r.left > 0) {
			dx = -r.left;
		} else if (r.right < getWidth()) {
			dx = getWidth() - r.right;
		}
		if (r.height() <= getHeight()) {
			dy = (getHeight() - r.height()) / 2f - r.top;
		} else if (r.top > 0) {
			dy = -r.top;
		} else if (r.bottom < getHeight()) {
			dy = getHeight() - r.bottom;
		}
		suppMatrix.postTranslate(dx, dy);
		setImageMatrix(getDisplayMatrix());
	}
}
