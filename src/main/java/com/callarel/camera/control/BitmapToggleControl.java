/*
 * Draws one bitmap from an array inside a fixed square near the bottom-right corner, and moves to
 * the next bitmap when a touch is released inside that square. layout must run before draw or
 * onTouch, because it is what sizes the square. setFrames supplies the images. Each completed tap
 * moves frameIndex forward, wraps to 0 after the last frame, and then notifies the ToggleListener
 * and the overlay base.
 */
package com.callarel.camera.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.callarel.util.DeviceUtils;

public class BitmapToggleControl extends BaseOverlay {

    private Rect bounds;
    private Bitmap[] frames;
    private int frameIndex;
    private ToggleListener listener;

    public BitmapToggleControl(Context context) {

        bounds = new Rect();
        initState(context);
    }

    private void initState(Context context) {

        frameIndex = 0;
    }

    public void setFrames(Bitmap[] imgs) {

        frames = imgs;
    }

    public void setListener(ToggleListener listener) {

        this.listener = listener;
    }

    @Override
    public void layout(int left, int top, int right, int bottom) {

        // draw in bottom-right corner
        int pad = DeviceUtils.dpToPxAdjusted(10);
        // The square is 32dp wide and inset 10dp from the right and bottom edges. If these convert
        // to 10 and 32 px with right=500 and bottom=800, the bounds are (458, 758, 490, 790).
        int width = DeviceUtils.dpToPxAdjusted(32);
        int r = right - pad;
        int b = bottom - pad;
        int t = b - width;
        int l = r - width;
        bounds.set(l, t, r, b);
    }

    @Override
    public void draw(Canvas canvas) {

        super.draw(canvas);
        if (frames != null) {
            // setFrames does not reset frameIndex, so a replacement array must still be long
            // enough for the current index.
            canvas.drawBitmap(frames[frameIndex], null, bounds, null);
        }
    }

    @Override
    public boolean onTouch(MotionEvent e) {

        int x = (int) e.getX();
        int y = (int) e.getY();

        // A down event inside the square is consumed but changes nothing; the toggle happens only
        // on the matching up event.
        if (e.getAction() == MotionEvent.ACTION_DOWN && bounds.contains(x, y)) {

            return true;

        } else if (e.getAction() == MotionEvent.ACTION_UP
                && bounds.contains(x, y) && frames != null) {

            // Wraps around: with 3 frames, index 2 goes to 0. The frames array must be non-empty
            // because its length is the modulus.
            frameIndex = (frameIndex + 1) % frames.length;
            if (listener != null)
                listener.onChanged(frameIndex);
            notifyControlChanged();
            return true;

        } else {

            return false;
        }
    }

    public interface ToggleListener {

        public void onChanged(int frameIndex);
    }

}
