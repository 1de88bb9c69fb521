/*
 * Page indicator that draws one dot per page in a horizontally centred row, painting the current
 * page's dot opaque white and the others half-transparent white. The page count comes from the
 * page_number attribute or setTotal, the highlighted page comes from setCurrent, and both setters
 * trigger a redraw.
 */
package com.callarel.vida.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.callarel.util.DeviceUtils;
import com.callarel.vida.AttrIds;

public class PageOrderView extends View {
	private int total;
	/**
	 * One-based: setCurrent stores position + 1, so the default 0 highlights no dot.
	 */
	private int currentPage;
	private Paint activePaint, inactivePaint;
	private int viewWidth, viewHeight;

	public PageOrderView(Context context) {
		this(context, null);
	}

	public PageOrderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs != null) {
			TypedArray array = context.obtainStyledAttributes(attrs, AttrIds.Styleable.PageOrderView);
			total = array.getInt(AttrIds.Styleable.PageOrderView_page_number, 0);
			array.recycle();
		}
		viewHeight = DeviceUtils.dpToPx(30);
		// The view always measures as screen width by 30dp, whatever the parent's measure spec
		// allows.
		viewWidth = DeviceUtils.screenWidth;

		activePaint = new Paint();
		activePaint.setColor(Color.WHITE);
		activePaint.setAntiAlias(true);

		inactivePaint = new Paint();
		inactivePaint.setColor(0x80ffffff);
		inactivePaint.setAntiAlias(true);
	}

	public void setTotal(int total) {
		this.total = total;
		invalidate();
	}

	public void setCurrent(int position) {
		this.currentPage = position + 1;
		invalidate();
	}

	@Override
	public void onMeasure(int widthSpec, int heightSpec) {
		super.onMeasure(widthSpec, heightSpec);
		setMeasuredDimension(viewWidth, viewHeight);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (total > 0) {
			int width = DeviceUtils.dpToPx(10);
			int radius = DeviceUtils.dpToPx(5);
			for (int i = 1; i <= total; i++) {
				// Dots sit 20dp apart around the centre: with total 3, (i * 2 - total - 1) gives
				// -2, 0 and 2 for i = 1, 2, 3, i.e. offsets of -20dp, 0 and +20dp.
				float x = viewWidth / 2 + (i * 2 - total - 1) * width;
				float y = viewHeight / 2.0F;
				if (i == currentPage) {
					canvas.drawCircle(x, y, radius, activePaint);
				} else {
					canvas.drawCircle(x, y, radius, inactivePaint);
				}
			}
		}
	}
}
