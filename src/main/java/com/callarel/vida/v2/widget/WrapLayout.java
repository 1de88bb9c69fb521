/*
 * Flow layout that places visible children left to right and wraps to a new line when the next
 * child would pass the available width, with a fixed gap before each child and around each line.
 * onMeasure and onLayout apply the same wrap rule, so the measured height matches where the
 * children end up.
 */
package com.callarel.vida.v2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.callarel.util.DeviceUtils;

public class WrapLayout extends ViewGroup {
	
	/**
	 * Static, so every instance shares it and each constructor sets it again.
	 */
	private static int spacing;

	public WrapLayout(Context context) {
		this(context, null);
	}

	public WrapLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		spacing = DeviceUtils.dpToPx(5);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0;
		int height = 0;
		
		if (getChildCount() > 0) {
			width = MeasureSpec.getSize(widthMeasureSpec);
			height = spacing;
			
			int currentWidth = 0;
			int currentHeight = 0;
			
			for (int i=0; i<getChildCount(); ++i) {
				View child = getChildAt(i);
				if (child.getVisibility() == View.VISIBLE) {
					measureChild(child, widthMeasureSpec, heightMeasureSpec);
					
					int w = child.getMeasuredWidth();
					int h = child.getMeasuredHeight();
					w += spacing;
					if (w > width) {
						w = width;
					}
					// Example with width 300 and spacing 10: three children 120 wide and 40 high
					// take 130 each, the third one starts a new line, and the height ends as 10 +
					// 40 + 10 + 40 = 100.
					if (currentWidth + w > width) { // New Line
						currentWidth = 0;
						height += currentHeight + spacing;
						currentHeight = 0;
					}
					currentWidth += w;
					if (currentHeight < h) {
						currentHeight = h;
					}
				}
			}
			
			height += currentHeight;
		}
		
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int currentWidth = 0;
		int currentHeight = 0;
		int widthMax = right - left;
		int t = spacing;
		
		for (int i=0; i<getChildCount(); ++i) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.VISIBLE) {
				int w = child.getMeasuredWidth();
				int h = child.getMeasuredHeight();
				
				// A child wider than the row is clipped so that it fits on one line after its left
				// gap.
				if (w + spacing > widthMax) {
					w = widthMax - spacing;
				}
				if (currentWidth + spacing + w > widthMax) { // New Line
					currentWidth = 0;
					t += currentHeight + spacing;
					currentHeight = 0;
				}
				
				child.layout(spacing + currentWidth, t, spacing + currentWidth + w, t + h);
				
				currentWidth += spacing + w;
				if (currentHeight < h) {
					currentHeight = h;
				}
			}
		}
	}
}
