/*
 * Image view that crops its picture to fill and, once a bitmap has been set, draws a translucent
 * black layer over it to darken it.
 */
package com.callarel.vida.v2.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.callarel.vida.v2.image.ImageLoader;
import com.callarel.vida.widget.ColorFilterImageView;

public class FilterImageView extends ColorFilterImageView {

    private Rect clipRect;

    private Paint overlayPaint;

    private boolean hasBitmap;

    public FilterImageView(Context context) {
        this(context, null);
    }

    public FilterImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ImageView.ScaleType.CENTER_CROP);
        clipRect = new Rect();
        overlayPaint = new Paint();
        // Alpha 0x4d out of 0xff gives roughly 30 percent black.
        overlayPaint.setColor(0x4d000000);
        overlayPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Loads the image with the specified URL.
     *
     * @param url URL of the image to open.
     */
    public void loadImage(String url) {
        ImageLoader.getInstance().display(url, this);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        // Only this setter updates the flag, so images set by drawable or resource keep whatever
        // state the last bitmap call left.
        hasBitmap = bitmap != null;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (hasBitmap) {
            // clipRect is reused across draws to avoid allocating in onDraw; the overlay covers
            // the current clip bounds.
            canvas.getClipBounds(clipRect);
            canvas.drawRect(clipRect, overlayPaint);
        }
    }
}
