/*
 * Draws a 12dp-wide down arrow at the full height of the view, centered under one of five equal
 * tabs. Tab positions come from the screen width minus 20dp and are computed once at construction,
 * not from the view's own width.
 */
package com.callarel.vida.v2.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.callarel.util.DeviceUtils;
import com.callarel.vida.R;

public class PoiTabIndicator extends View {

	private Drawable arrowDrawable;
	
	private int tabWidth;
	private int offset;
	
	public PoiTabIndicator(Context context) {
		this(context, null);
	}
	
	public PoiTabIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		arrowDrawable = context.getResources().getDrawable(R.drawable.arrow_down_iphone);
		tabWidth = (int) ((DeviceUtils.screenWidth - DeviceUtils.dpToPx(20)) / 5f);
		// Centers the 12dp arrow in a tab, then adds 10dp. Example at 1080px width and 3x density:
		// tabWidth = (1080 - 60) / 5 = 204 and offset = (204 - 36) / 2 + 30 = 114, so the arrow
		// for tab 1 starts at 204 + 114 = 318.
		offset = (int) ((tabWidth - DeviceUtils.dpToPx(12)) / 2f) + DeviceUtils.dpToPx(10);
		bounds = new Rect();
	}
	
	public void setCurrent(int tabIdx) {
		currentIndex = tabIdx;
		invalidate();
	}
	
	private Rect bounds;
	
	private int currentIndex;

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		bounds.set(currentIndex * tabWidth + offset, 0, 
				   currentIndex * tabWidth + offset + DeviceUtils.dpToPx(12), 
				   getHeight());
		arrowDrawable.setBounds(bounds);
		arrowDrawable.draw(canvas);		
	}
}
