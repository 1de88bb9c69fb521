/*
 * Lays out photo tiles in justified rows described by a list of PhotoGridRow: each row's
 * getWidth() value serves as that row's height, and each photo's width comes from photoWidth(j).
 * Children must already be added in row-major order, one ImageTileView per photo, because layout
 * walks them with a running index and binds each one to its photo.
 */
package com.callarel.vida.v2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.callarel.util.DeviceUtils;
import com.callarel.vida.v2.model.PhotoGrid;

import java.util.List;

public class WaterFallLayout extends ViewGroup {
	
	private List<PhotoGrid.PhotoGridRow> rows;

	public WaterFallLayout(Context context) {
		this(context, null);
	}

	public WaterFallLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setRows(List<PhotoGrid.PhotoGridRow> list) {
		rows = list;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Total height is the sum of every row's value plus a 2dp gap between rows, e.g. three
		// rows of 100, 120 and 80 give 300 plus dpToPx(4).
		int height = DeviceUtils.dpToPx((rows.size() - 1) * 2);
		for (PhotoGrid.PhotoGridRow row : rows) {
			height += row.getWidth();
		}
		
		setMeasuredDimension(widthMeasureSpec, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int yOffset = 0;
		int at = 0;
		
		for (PhotoGrid.PhotoGridRow row : rows) {
			int xOffset = 0;
			
			for (int j=0; j<row.getPhotos().size(); ++j) {
				View v = getChildAt(at);
				v.layout(xOffset, yOffset, xOffset + row.photoWidth(j), yOffset + row.getWidth());
				((ImageTileView) v).setEntry(row.getPhotos().get(j));
				
				xOffset += row.photoWidth(j) + DeviceUtils.dpToPx(2);
				at++;
			}
			yOffset += row.getWidth() + DeviceUtils.dpToPx(2);
		}
	}
}
