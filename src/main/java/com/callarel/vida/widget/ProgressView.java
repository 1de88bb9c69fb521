/*
 * Progress bar image view that draws its drawable over only a percentage of its width and animates
 * toward each new value. setProgress sets a target and a step, then handler messages advance
 * current by that step every 40 ms until the target is reached. Each tick moves the right edge of
 * the shared bounds rect that onDraw uses, and onLayout recomputes that rect from current when the
 * size changes.
 */
package com.callarel.vida.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ProgressView extends ImageView {
	protected Rect bounds;
	/**
	 * Target and current are percentages; the drawn width is width * current / 100.
	 */
	protected int target;
	protected int current;
	protected int step;
	protected Handler handler;

	public ProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ProgressView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context ctx) {
		bounds = new Rect(0, 0, 0, 0);
		current = 0;
		target = 0;
		handler = new ProgressHandler(this);
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		bounds.left = 0;
		bounds.right = (right - left) * current / 100;
		bounds.top = 0;
		bounds.bottom = bottom - top;
	}

	public void setProgress(int progress) {
		// The animation restarts from the previous target, not from the point the running
		// animation had reached.
		current = target;
		target = progress;
		// Example: going from 20 to 75 gives a step of 5 (55 / 10 truncated), reaching 75 after 11
		// ticks.
		step = (target - current) / 10;
		// a difference below ten would give a zero step and never reach the target
		if (step == 0) {
			step = target - current;
		}
		// Dropping pending ticks first keeps only one animation chain running.
		handler.removeMessages(42);
		handler.sendEmptyMessage(42);
	}

	@Override
	public void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		drawable.setBounds(bounds);
		drawable.draw(canvas);
	}

	private static class ProgressHandler extends Handler {
		ProgressView view;

		ProgressHandler(ProgressView v) {
			view = v;
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 42) {
				// Math.min stops the bar at the target; when the target is lower than current, the
				// first tick jumps straight to it.
				view.current = Math.min(view.target, view.current + view.step);
				view.bounds.right = view.getWidth() * view.current / 100;
				view.invalidate();
				if (view.current < view.target) {
					this.sendMessageDelayed(this.obtainMessage(42), 40);
				}
			}
		}
	}
}
