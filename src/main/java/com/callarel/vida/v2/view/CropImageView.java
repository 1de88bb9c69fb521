/*
 * ImageView that rotates each bitmap passed to setImageBitmap by the stored orientation in
 * degrees. The orientation must be set before the bitmap arrives, because only this path rotates.
 */
package com.callarel.vida.v2.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CropImageView extends ImageView {
    private int orientation;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // A null bitmap or zero orientation passes through unchanged. Otherwise a new filtered
        // copy is drawn, so 90 degrees turns a 400x300 bitmap into 300x400.
        if (bm != null && orientation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);
            Bitmap bitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
            super.setImageBitmap(bitmap);
        } else {
            super.setImageBitmap(bm);
        }
    }
}
