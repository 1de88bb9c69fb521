/*
 * Abstract base for camera filters on top of ShaderProgram. Subclasses supply names, icon, id, one
 * adjustable value and optional overlays. This class keeps touch and focus points, a paused flag
 * and an activation state. The constructors pass uniform names, asset names, raw bitmap buffers
 * and an optional dynamic texture count straight to ShaderProgram. activate sets state to 0 and
 * deactivate sets it to 1; overriding subclasses such as WeatherEffect use the same codes.
 */
package com.callarel.camera.filter;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.callarel.camera.control.BaseOverlay;

public abstract class Effect extends ShaderProgram {

    /**
     * Last positions given to setTouchPoint and setFocusPoint; this class only stores them for
     * subclasses to read.
     */
    protected float touchX, touchY, focusX, focusY;

    protected boolean paused;

    /**
     * 0 after activate, 1 after deactivate; before either call it holds the int default of 0.
     */
    protected int state;

    public enum EffectType {

        /**
         * value is the numeric id that getEffectId implementations return. ACTIVITY is -1, and the
         * rest run from 0 to 25 in declaration order.
         */
        ACTIVITY(-1), ORIGINAL(0), BLACKANDWHITE(1), MATRIX(2), SKETCH(3), PRO(4), LOMO(5), KIMONO(
                6), FASHION(7), OLDMOVIE(8), CHILD(9), DIANA(10), Y1984(
                11), POLAROID(12), GREENTREE(13), HOLGA(14), BEAUTY(15), DECOLOR(
                16), TWILIGHT(17), OLDTOWN(18), DOTTY(19), RAINBOW(
                20), SPICE(21), SOFT(22), SWEET(23), MOCHA(24), WEATHER(
                25);

        public int value;

        EffectType(int v) {

            this.value = v;
        }
    }

    public Effect(String[] initialNamedParams) {
        super (initialNamedParams, null, (char[][]) null );
    }

    public Effect(String[] initialNamedParams, String[] assetNames,
                  char[][] rawBitmapBuf) {
        super(initialNamedParams, assetNames, rawBitmapBuf);
    }

    public Effect(String[] initialNamedParams, String[] assetNames,
                  char[][] rawBitmapBuf, int dynamicTextureCount) {
        super(initialNamedParams, assetNames, rawBitmapBuf, dynamicTextureCount);
    }

    // UI controls this effect adds; none by default
    public BaseOverlay[] createOverlays(Context context) {
        return new BaseOverlay[0];
    }

    public void setFocusPoint(float x, float y) {

        focusX = x;
        focusY = y;
    }

    public void setTouchPoint(float x, float y) {

        touchX = x;
        touchY = y;
    }

    /**
     * basic value get/set for the effect's adjustable parameter
     */
    public abstract Object getValue();

    public abstract void setValue(Object value);

    public void activate() {
        state = 0;
    }

    public void deactivate() {
        state = 1;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public boolean isPaused() {
        return paused;
    }

    public abstract String getDisplayName();

    public abstract String getName();

    public abstract Drawable getIcon();

    public abstract int getEffectId();
}
