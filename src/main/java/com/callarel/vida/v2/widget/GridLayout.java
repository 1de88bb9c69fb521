package com.callarel.vida.v2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.callarel.util.DeviceUtils;
import com.callarel.vida.v2.image.ImageLoader;

import java.util.List;

/**
 * Two by two grid of photos with a 2dp gap, filling the space it is given.
 */
public class GridLayout extends ViewGroup {

	private static final int COUNT = 4;

	private int gap;

	public GridLayout(Context context) {
		this(context, null);
	}

	public GridLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		gap = DeviceUtils.dpToPx(2);
		for (int i = 0; i < COUNT; i++) {
			ImageView image = new ImageView(context);
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			image.setBackgroundColor(0xffe2e0de);
			addView(image);
		}
	}

	/**
	 * The first four URLs fill the cells row by row; cells without a URL keep their last image.
	 */
	public void loadImages(List<String> urls) {
		for (int i = 0; i < COUNT && i < urls.size(); i++) {
			ImageLoader.getInstance().display(urls.get(i), (ImageView) getChildAt(i));
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int cellWidth = (width - gap) / 2;
		int cellHeight = (height - gap) / 2;
		for (int i = 0; i < COUNT; i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < COUNT; i++) {
			View child = getChildAt(i);
			// Cell i sits in column i % 2 and row i / 2.
			int left = (i % 2) * (child.getMeasuredWidth() + gap);
			int top = (i / 2) * (child.getMeasuredHeight() + gap);
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
		}
	}
}
