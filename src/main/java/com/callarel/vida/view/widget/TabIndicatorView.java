/*
 * Draws a down-arrow under the selected one of four equal tabs. setCurrent stores the index and
 * invalidates the view, so onDraw repaints the arrow under that tab.
 */
package com.callarel.vida.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.callarel.util.DeviceUtils;
import com.callarel.vida.R;

public class TabIndicatorView extends View {

    private Drawable arrowDrawable;
    private int selectedIndex;
    private int tabWidth;
    private Rect indicatorRect;
    private int indicatorOffset;

    public TabIndicatorView(Context context) {
        this(context, null);
    }

    public TabIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        arrowDrawable = context.getResources().getDrawable(R.drawable.arrow_down_iphone);
        // Tab width is the screen width minus a 20dp margin, split in four, and the offset centres
        // a 12dp arrow within a tab. If the two dp values give 60 and 36 pixels on a 1080-pixel
        // screen, tabWidth is 255 and indicatorOffset is 109, so index 2 draws from 619 to 655.
        tabWidth = (int) ((DeviceUtils.screenWidth-DeviceUtils.dpToPx(20))/4f);
        indicatorOffset = (int) ((tabWidth-DeviceUtils.dpToPx(12))/2f);
        indicatorRect = new Rect();
    }
    
    public void setCurrent(int pos) {
        selectedIndex = pos;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        indicatorRect.set(selectedIndex*tabWidth+indicatorOffset, 0, selectedIndex*tabWidth+indicatorOffset+DeviceUtils.dpToPx(12), getHeight());
        arrowDrawable.setBounds(indicatorRect);
        arrowDrawable.draw(canvas);
    }
}
