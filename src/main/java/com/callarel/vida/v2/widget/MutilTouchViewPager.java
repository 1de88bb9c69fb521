/*
 * A ViewPager that lets a StoryShowBigImg page of photo type 2 keep horizontal drags for panning
 * its own image. It also forwards page selections to one optional listener. Both constructors
 * install the internal page-change listener, so a listener passed to the setter later is used
 * without registering anything again.
 */
package com.callarel.vida.v2.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class MutilTouchViewPager extends ViewPager {	
		
	
	public static interface OnPageSelectedListener {
		void onPageSelected(int position);
	}
	
	private OnPageSelectedListener pageSelectedListener;
	
	public MutilTouchViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);		
		setupPageListener();
	}

	public void setOnPageSelectedListener(OnPageSelectedListener listener) {
		this.pageSelectedListener =listener;
	}

	public MutilTouchViewPager(Context context) {
		super(context);
		setupPageListener();
	}
		
	/**
	 * For a type-2 StoryShowBigImg, the result is the negation of canPanImage(dx) and the default
	 * child check is skipped. Every other view gets the stock ViewPager answer.
	 */
	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
				
		if (v instanceof StoryShowBigImg) {
			StoryShowBigImg s = (StoryShowBigImg)v;
			if (s.getPhotoType() == 2) {
				return !s.canPanImage(dx);
			}
		}
		
		return super.canScroll(v, checkV, dx, x, y);		
	}
	
	
	private void setupPageListener() {
		setOnPageChangeListener(new SimpleOnPageChangeListener() {
			public void onPageScrollStateChanged(int state) {
				super.onPageScrollStateChanged(state);
			}

			@Override
			public void onPageSelected(int position) {
				if(pageSelectedListener != null) {
					pageSelectedListener.onPageSelected(position);
				}
			}
		});
	}
}
