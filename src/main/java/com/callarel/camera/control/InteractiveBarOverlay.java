/*
 * Draws a value control in the bottom-right corner. In auto mode it shows a single button; in
 * manual mode it shows a vertical bar whose thumb sets a filter's value from 0 to 1. Tapping the
 * button rect switches between the two modes. In manual mode, a press on the thumb starts
 * dragging, and move events go to a GestureDetector whose onScroll turns the finger's y position
 * into the value. Two cached instances exist, one per bar image, and each is rebuilt when
 * requested with a different Context. Nothing is drawn and touches are ignored until show is
 * called.
 */
package com.callarel.camera.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.callarel.camera.filter.Effect;
import com.callarel.util.DeviceUtils;
import com.callarel.vida.R;

public class InteractiveBarOverlay extends BaseOverlay implements
        GestureDetector.OnGestureListener {

    public enum Mode {
        MODE_AUTO, MODE_MANUAL
    }

    protected static InteractiveBarOverlay interactiveInstance;
    protected static InteractiveBarOverlay colorInstance;

    private InteractiveBarOverlay(Context context, int interactiveBarRes) {
        initBitmaps(context, interactiveBarRes);
        gestureDetector = new GestureDetector(context, this);
        this.context = context;
    }

    /**
     * A null context returns the cached instance unchanged, which is null if none exists yet. A
     * different context replaces the cached instance with a new one that has auto mode and no
     * filter.
     */
    public static InteractiveBarOverlay getInteractiveInstance(Context context) {
        if (context == null) {
            return interactiveInstance;
        }
        if (interactiveInstance == null
                || (interactiveInstance != null && interactiveInstance.context != context)) {
            interactiveInstance = new InteractiveBarOverlay(context,
                    R.drawable.camera_interactive_bar);
        }
        return interactiveInstance;
    }

    public static InteractiveBarOverlay getColorInstance(Context context) {
        if (context == null) {
            return colorInstance;
        }
        if (colorInstance == null
                || (colorInstance != null && colorInstance.context != context)) {
            colorInstance = new InteractiveBarOverlay(context,
                    R.drawable.camera_color_bar);
        }
        return colorInstance;
    }

    protected Rect autoButtonRect = new Rect();
    protected Bitmap interactiveButtonBitmap;
    protected Rect barRect = new Rect();
    protected Bitmap barBitmap;
    protected Rect manualButtonRect = new Rect();
    protected Bitmap barButtonBitmap;
    protected Rect touchAreaRect = new Rect();

    private int barTop;
    private int barBottom;

    /**
     * Mode survives hide and reset; those two methods clear only visible.
     */
    private Mode mode = Mode.MODE_AUTO;
    private volatile boolean visible;
    private volatile boolean dragging;

    private GestureDetector gestureDetector;

    private Effect filter;
    private Context context;

    private void initBitmaps(Context context, int interactiveBarRes) {
        visible = false;
        interactiveButtonBitmap = BitmapFactory.decodeResource(
                context.getResources(), R.drawable.camera_interactive_btn);
        barBitmap = BitmapFactory.decodeResource(context.getResources(),
                interactiveBarRes);
        barButtonBitmap = BitmapFactory.decodeResource(
                context.getResources(), R.drawable.camera_interactive_bar_btn);
    }

    public void setFilter(Effect filter) {
        this.filter = filter;
    }

    @Override
    public void layout(int l, int t, int r, int b) {
        int pad = DeviceUtils.dpToPxAdjusted(10);
        int barheight = DeviceUtils.dpToPxAdjusted(264);
        int barwidth = DeviceUtils.dpToPxAdjusted(32);
        int thumbpad = DeviceUtils.dpToPxAdjusted(7);
        int areapad = DeviceUtils.dpToPxAdjusted(7);

        b -= pad;
        r -= pad;
        l = r - barwidth;
        t = b - barheight;

        // The auto button is the square at the bottom of the bar, as wide as the bar. The full bar
        // rect rises barheight above the padded bottom-right corner.
        autoButtonRect.set(l, b - barwidth, r, b);
        barRect.set(l, t, r, b);
        // The thumb and its touch area are laid out at y 0 and shifted to the thumb's position at
        // draw and touch time. The touch area reaches 7 dp past the bar on each side, so touches
        // slightly beside the thumb still grab it.
        manualButtonRect.set(l + thumbpad, 0, r - thumbpad,
                DeviceUtils.dpToPxAdjusted(25));
        touchAreaRect.set(l - areapad, 0, r + areapad,
                DeviceUtils.dpToPxAdjusted(25));

        // barTop and barBottom bound the thumb's travel: value 1 puts the thumb's top at barTop
        // and value 0 at barBottom, which lies above the auto button.
        barTop = t + DeviceUtils.dpToPxAdjusted(6);
        barBottom = b - barwidth
                - DeviceUtils.dpToPxAdjusted(23);
    }

    @Override
    public boolean onTouch(MotionEvent e) {
        boolean result = false;
        if (visible) {
            if (mode == Mode.MODE_MANUAL) {
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    int x = (int) e.getX();
                    int y = (int) e.getY();
                    if (autoButtonRect.contains(x, y)) {
                        mode = Mode.MODE_AUTO;
                        notifyControlChanged();
                        result = true;
                    } else {
                        // Uses the same mapping as draw; for example, barTop 100, barBottom 300
                        // and value 0.5 give pos 200. The touch y is shifted by pos so it can be
                        // tested against the unshifted touch area. A filter whose value is a Float
                        // must be set by then.
                        int pos = (int) (barBottom - ((Float) filter.getValue()) * (barBottom - barTop));
                        if (touchAreaRect != null
                                && touchAreaRect.contains(x, y - pos)) {
                            dragging = true;
                            result = true;
                        }
                    }
                } else if (e.getAction() == MotionEvent.ACTION_UP) {
                    if (dragging) {
                        dragging = false;
                        result = true;
                    }
                } else if (e.getAction() == MotionEvent.ACTION_MOVE) {
                    if (dragging) {
                        gestureDetector.onTouchEvent(e);
                        result = true;
                    }
                }
            } else if (mode == Mode.MODE_AUTO
                    && e.getAction() == MotionEvent.ACTION_DOWN) {
                int x = (int) e.getX();
                int y = (int) e.getY();
                if (autoButtonRect.contains(x, y)) {
                    mode = Mode.MODE_MANUAL;
                    notifyControlChanged();
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public void reset() {
        visible = false;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (visible) {
            switch (mode) {
                case MODE_AUTO:
                    canvas.drawBitmap(interactiveButtonBitmap, null,
                            autoButtonRect, null);
                    break;
                case MODE_MANUAL:
                    canvas.drawBitmap(barBitmap, null, barRect, null);
                    canvas.save();
                    int pos = barTop;
                    if (filter != null)
                        pos = (int) (barBottom - ((Float) filter.getValue()) * (barBottom - barTop));
                    canvas.translate(0, pos);
                    canvas.drawBitmap(barButtonBitmap, null, manualButtonRect,
                            null);
                    canvas.restore();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void show() {
        visible = true;
    }

    @Override
    public void hide() {
        visible = false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        boolean result = false;
        if (dragging && mode == Mode.MODE_MANUAL) {
            // Inverts the drawing mapping and clamps the result to 0–1. With barTop 100 and
            // barBottom 300, a finger at y 250 gives (300 - 250) / 200 = 0.25, and a finger below
            // barBottom gives 0.
            float v = (barBottom - e2.getY()) / (barBottom - barTop);
            v = Math.min(Math.max(0, v), 1);
            filter.setValue(v);
            notifyControlChanged();
            result = true;
        }
        return result;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

}
