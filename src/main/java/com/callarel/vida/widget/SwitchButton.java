/*
 * Fixed-size on/off switch view that draws one of two toggle images through a StateListDrawable
 * keyed on the checked state. A click calls toggle, and setChecked updates the flag, rebuilds the
 * drawable state and notifies the listener, but only on a real change. The rebuilt state flows
 * through onCreateDrawableState and drawableStateChanged, which pick the image and redraw.
 */
package com.callarel.vida.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import com.callarel.util.DeviceUtils;
import com.callarel.vida.R;

public class SwitchButton extends View implements Checkable {
	/**
	 * Added to the view's drawable state while checked; the same array selects the on image in
	 * stateDrawable.
	 */
	private static final int[] CHECKED_STATE = { android.R.attr.state_checked };
	private boolean checked;
	private Rect bounds;
	private int switchWidth;
	private int switchHeight;

	private StateListDrawable stateDrawable;
	private OnCheckedChangeListener listener;

	public SwitchButton(Context context) {
		this(context, null);
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		switchWidth = DeviceUtils.dpToPx(77);
		switchHeight = DeviceUtils.dpToPx(30);
		bounds = new Rect(0, 0, switchWidth, switchHeight);

		stateDrawable = new StateListDrawable();
		Drawable check = getContext().getResources().getDrawable(R.drawable.toggle_button_on);
		Drawable uncheck = getContext().getResources().getDrawable(R.drawable.toggle_button_off);

		stateDrawable.addState(CHECKED_STATE, check);
		// The empty state set matches any state, so it must come after the checked entry, or the
		// off image would always be chosen.
		stateDrawable.addState(new int[] {}, uncheck);
		this.setClickable(true);
	}

	@Override
	public boolean performClick() {
		// Toggles before super so that any click listener already sees the new state.
		this.toggle();
		return super.performClick();
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean checked) {
		// Setting the current value does nothing, so the listener never fires without a change.
		if (this.checked != checked) {
			this.checked = checked;
			// This leads to onCreateDrawableState and drawableStateChanged, which swap the image
			// and invalidate.
			refreshDrawableState();
			if (listener != null) {
				listener.onCheckedChanged(this, this.checked);
			}
		}
	}

	@Override
	public void toggle() {
		this.setChecked(!checked);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Always 77 by 30 dp, ignoring the parent's constraints; the bounds rect uses the same
		// size, so the image fills the view.
		setMeasuredDimension(switchWidth, switchHeight);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		stateDrawable.setBounds(bounds);
		stateDrawable.draw(canvas);
	}

	@Override
	public void drawableStateChanged() {
		super.drawableStateChanged();
		stateDrawable.setState(this.getDrawableState());
		invalidate();
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// The extra slot reserves room for state_checked when it is merged in.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked()) {
			mergeDrawableStates(drawableState, CHECKED_STATE);
		}
		return drawableState;
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		this.listener = listener;
	}

	public static interface OnCheckedChangeListener {
		public void onCheckedChanged(SwitchButton view, boolean isChecked);
	}
}
