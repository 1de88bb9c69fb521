/*
 * Lays out photo tiles in stacked rows, one child view per photo, with a 2dp gap between tiles and
 * between rows. setRows stores the row model and requests layout. onMeasure adds up the row
 * heights. onLayout walks the rows and photos in order, places children by a running index and
 * binds each child to its photo entry.
 */
package com.callarel.vida.v2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.callarel.util.DeviceUtils;
import com.callarel.vida.v2.model.FeedItem;
import com.callarel.vida.v2.widget.ImageTileView;

import java.util.List;

public class PhotoCombLayout extends ViewGroup {

    private List<FeedItem.PhotoRow> rows;
    
    public PhotoCombLayout(Context context) {
        this(context, null);
    }

    public PhotoCombLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public void setRows(List<FeedItem.PhotoRow> rows) {
        this.rows = rows;
        requestLayout();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // n rows need n-1 gaps of 2dp, and each row's getWidth() is used as that row's height.
        // setRows must be called before the first measure, because rows is read here.
        int fullHeight = DeviceUtils.dpToPx(2 * (rows.size()-1));
        for (FeedItem.PhotoRow row : rows) {
            fullHeight += row.getWidth(); 
        }
        setMeasuredDimension(widthMeasureSpec, fullHeight);
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int rowLeft;
        int rowTop = 0;
        int photoIndex = 0;
        for (FeedItem.PhotoRow row : rows) {
            rowLeft = 0;
            for (int i = 0; i < row.getPhotos().size(); i++) {
                // Children are used in row order, so there must be at least one child per photo,
                // and each child must be an ImageTileView.
                View child = getChildAt(photoIndex);
                child.layout(rowLeft, rowTop, rowLeft + row.photoWidth(i), rowTop + row.getWidth());
                ((ImageTileView)child).setEntry(row.getPhotos().get(i));
                rowLeft += row.photoWidth(i) + DeviceUtils.dpToPx(2);
                photoIndex++;
            }
            rowTop += row.getWidth() + DeviceUtils.dpToPx(2);
        }
    }
    
}
