/*
 * Arranges children in a three-column grid of square cells separated by a 10dp gap, filling each
 * row from left to right. onMeasure works out cellSize from the given width, and onLayout places
 * the children with it, so layout depends on a measure pass having run first.
 */
package com.callarel.vida.v2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.callarel.util.DeviceUtils;

public class SudokuLayout extends ViewGroup {

    private int gap;
    private int cellSize;

    public SudokuLayout(Context context) {
        this(context, null);
    }

    public SudokuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        gap = DeviceUtils.dpToPx(10);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = android.view.View.MeasureSpec.getSize(widthMeasureSpec);
        
        // Example: with a width of 320 px and a 10 px gap, cells are 100 px; seven children need
        // three rows, so the height is 3*100 + 2*10 = 320.
        cellSize = (int) ((width - 2 * gap) / 3f);

        int row = (getChildCount() % 3 == 0) ? getChildCount() / 3 : getChildCount() / 3 + 1;
        int height = row > 0 ? row * cellSize + (row-1) * gap : 0;
        
        for (int i=0; i<getChildCount(); i++) {
            View child = getChildAt(i);
            int widthSpec = MeasureSpec.makeMeasureSpec(cellSize, MeasureSpec.EXACTLY);
            int heightSpec = MeasureSpec.makeMeasureSpec(cellSize, MeasureSpec.EXACTLY);
            child.measure(widthSpec, heightSpec);
        }
        
        setMeasuredDimension(width, height);
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int curX = 0;
        int curY = 0;
        for (int i=0; i<getChildCount(); i++) {
            // Every third child starts a new row one cell plus one gap lower.
            if (i != 0 && i % 3 == 0) {
                curX = 0;
                curY += gap + cellSize;
            }
            View child = getChildAt(i);
            child.layout(curX, curY, curX + cellSize, curY + cellSize);
            curX += gap + cellSize;
        }
    }
}
