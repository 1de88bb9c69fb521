/*
 * Microphone icon with a volume overlay. setVolume turns a raw volume into a level from 0 to 16,
 * shifts the top of the overlay bounds up by that many dp and redraws. A negative volume gives
 * level -1, which hides the overlay. onMeasure sets the base bounds from the padding and fixed
 * insets.
 */
package com.callarel.vida.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.callarel.util.DeviceUtils;
import com.callarel.vida.R;

public class VolumeIndicator extends ImageView {

    private int volumeLevel = -1;
    /**
     * Ascending upper bounds. A level is the index of the first bound above the volume, so 16
     * entries give levels 0 to 16.
     */
    private final int[] levelThresholds = { 256, 512, 1024, 2048, 4096, 6144, 8192, 10240, 12288, 14336, 16384, 18432, 20480, 24576, 28672, 32768 };

    private int insetLeft = DeviceUtils.dpToPx(9);
    private int insetTop = DeviceUtils.dpToPx(23);
    private int insetRight = DeviceUtils.dpToPx(27);
    private int insetBottom = DeviceUtils.dpToPx(32);

    private Rect indicatorBounds = new Rect();
    private Drawable volumeDrawable;

    public VolumeIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setImageResource(R.drawable.image_micro);
        this.volumeDrawable = this.getResources().getDrawable(R.drawable.image_volume);
    }

    public VolumeIndicator(Context context) {
        this(context,null);
    }

    /**
     * Example: volume 3000 is below 4096 at index 4, so the level is 4 and the overlay top moves 4
     * dp up. A negative volume leaves the bounds unchanged.
     */
    public void setVolume(int volume) {
        this.volumeLevel = levelForVolume(volume);
        if (this.volumeLevel > -1) {
            indicatorBounds.top = (insetTop + this.getPaddingTop()) - DeviceUtils.dpToPx(volumeLevel);
        }
        this.invalidate();
    }

    private int levelForVolume(int volume) {
        if (volume >= 0) {
            for (int i = 0; i < levelThresholds.length; i++) {
                if (volume < levelThresholds[i])
                    return i;
            }
            return levelThresholds.length;
        } else {
            return -1;
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Recomputes the bounds on each measure, which restores the unshifted top until the next
        // setVolume call.
        indicatorBounds.set(getPaddingLeft() + insetLeft, getPaddingTop() + insetTop,
                getPaddingRight() + insetRight, getPaddingBottom() + insetBottom);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (volumeLevel > -1) {
            volumeDrawable.setBounds(indicatorBounds);
            volumeDrawable.draw(canvas);
        }
    }

}
