package com.callarel.vida.v2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.callarel.util.DeviceUtils;

/**
 * Grid of square cells, three to a row, whose children can be reordered by dragging. A long press
 * lifts a child; it follows the finger and is dropped into the cell under the finger, the others
 * closing up behind it.
 */
public class DraggableGridView extends ViewGroup {

	public interface OnRearrangeListener {
		/**
		 * The child at oldIndex was removed and inserted at newIndex of the shortened list.
		 */
		void onRearrange(int oldIndex, int newIndex);
	}

	private static final int COLUMNS = 3;

	private OnRearrangeListener rearrangeListener;
	private int gap;
	private int cellSize;

	/** Index of the child being dragged, or -1. */
	private int dragged = -1;
	private int pressed = -1;
	private float downX, downY;
	private float lastX, lastY;

	private final Runnable startDrag = new Runnable() {
		@Override
		public void run() {
			if (pressed >= 0) {
				dragged = pressed;
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				getChildAt(dragged).setAlpha(0.7f);
				moveDragged();
				invalidate();
			}
		}
	};

	public DraggableGridView(Context context) {
		this(context, null);
	}

	public DraggableGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gap = DeviceUtils.dpToPx(5);
		setChildrenDrawingOrderEnabled(true);
	}

	public void setOnRearrangeListener(OnRearrangeListener listener) {
		rearrangeListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		cellSize = (width - gap * (COLUMNS + 1)) / COLUMNS;
		int rows = (getChildCount() + COLUMNS - 1) / COLUMNS;
		int spec = MeasureSpec.makeMeasureSpec(cellSize, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(spec, spec);
		}
		setMeasuredDimension(width, rows * (cellSize + gap) + gap);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			if (i == dragged) {
				continue;
			}
			int left = gap + (i % COLUMNS) * (cellSize + gap);
			int top = gap + (i / COLUMNS) * (cellSize + gap);
			getChildAt(i).layout(left, top, left + cellSize, top + cellSize);
		}
		if (dragged >= 0) {
			moveDragged();
		}
	}

	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		// The dragged child is drawn last, above the others.
		if (dragged < 0 || dragged >= childCount) {
			return i;
		}
		if (i == childCount - 1) {
			return dragged;
		}
		return i >= dragged ? i + 1 : i;
	}

	/**
	 * Index of the cell under a point, clamped to the children present.
	 */
	private int indexAt(float x, float y) {
		int column = Math.min(COLUMNS - 1, Math.max(0, (int) ((x - gap) / (cellSize + gap))));
		int row = Math.max(0, (int) ((y - gap) / (cellSize + gap)));
		return Math.min(getChildCount() - 1, row * COLUMNS + column);
	}

	private int childAt(float x, float y) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Centres the dragged child on the finger.
	 */
	private void moveDragged() {
		View child = getChildAt(dragged);
		int left = (int) lastX - cellSize / 2;
		int top = (int) lastY - cellSize / 2;
		child.layout(left, top, left + cellSize, top + cellSize);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return dragged >= 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		lastX = event.getX();
		lastY = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX;
			downY = lastY;
			pressed = childAt(lastX, lastY);
			if (pressed >= 0) {
				postDelayed(startDrag, ViewConfiguration.getLongPressTimeout());
			}
			return pressed >= 0;
		case MotionEvent.ACTION_MOVE:
			if (dragged >= 0) {
				moveDragged();
				invalidate();
			} else if (Math.abs(lastX - downX) > ViewConfiguration.get(getContext()).getScaledTouchSlop()
					|| Math.abs(lastY - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
				// Moving before the long press ends it; the touch is then not a drag.
				removeCallbacks(startDrag);
				pressed = -1;
			}
			return true;
		case MotionEvent.ACTION_UP:
			removeCallbacks(startDrag);
			if (dragged >= 0) {
				drop(indexAt(lastX, lastY));
			}
			pressed = -1;
			return true;
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(startDrag);
			if (dragged >= 0) {
				drop(dragged);
			}
			pressed = -1;
			return true;
		}
		return false;
	}

	private void drop(int target) {
		int from = dragged;
		View child = getChildAt(from);
		child.setAlpha(1f);
		dragged = -1;
		if (target != from) {
			removeViewAt(from);
			addView(child, target);
			if (rearrangeListener != null) {
				rearrangeListener.onRearrange(from, target);
			}
		}
		requestLayout();
	}
}
