/*
 * Draws a captured still through the current post filter, either onto the view for live editing or
 * into an output buffer that becomes a Bitmap. Callers supply the source pixels with setInputs,
 * and supply an output buffer with setOutput when the result should be saved. Each draw compiles
 * any missing shader programs, uploads the source texture once, then renders in Normal, tilt-blur
 * or Lux mode through native calls. The dirty flag tells native code when cached blur or histogram
 * results must be recomputed: it is set when the filter, mode or mapping changes, and the blur and
 * Lux view paths consume it. release frees the native buffers and zeroes the sizes, after which
 * draw only clears the screen.
 */
package com.callarel.camera;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.callarel.camera.CameraTransform.Rotation;
import com.callarel.camera.PhotoEffectRenderer.FilterMode;
import com.callarel.camera.filter.BlurFilter;
import com.callarel.camera.filter.Effect;
import com.callarel.camera.filter.HistogramBlockFilter;
import com.callarel.camera.filter.PixelSizeFilter;
import com.callarel.debug.DebugLogger;
import com.callarel.vida.media.ErrorCallback;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class CaptureRenderer extends BaseRenderer {
    /**
     * viewWidth and viewHeight hold the source frame size given by setInputs, not the surface
     * size, because setViewSize ignores the surface.
     */
    protected int viewWidth, viewHeight, outputWidth, outputHeight;
    /**
     * textureMap orients the on-screen render, finalMap the saved output, and targetMap is the
     * second direction passed to the filter.
     */
    protected Rotation textureMap, finalMap, targetMap;
    protected ByteBuffer inputBuffer, outputBuffer;
    protected Bitmap.Config bitmapConfig;
    /**
     * Four x,y texture coordinate pairs sent to native code; they are scaled for letterboxing in
     * view mode and flipped for output.
     */
    protected float renderMapping[] = new float[8];
    /**
     * True once inputBuffer has been uploaded; reset and recycleFilters clear it so that the next
     * draw uploads again.
     */
    protected boolean postTextureReady;

    private FilterMode currentMode;
    private PhotoEffectRenderer editor;
    private Effect lastFilter;
    private PointF paddingScale;
    private ErrorCallback<Void> captureCallback;
    private ErrorCallback<Bitmap> bitmapCallback;
    /**
     * Set by setTextureMap and read and cleared in draw; volatile so that a write from one thread
     * is seen by the other.
     */
    private volatile boolean dirty;

    public CaptureRenderer(PhotoEffectRenderer cameraAgent_) {
        editor = cameraAgent_;
        currentMode = FilterMode.Normal;
    }

    /**
     * A null callback means nothing is signalled after the first view render.
     */
    public void setInputs(ByteBuffer buffer, int width, int height, Bitmap.Config config,
            Rotation inputMap, Rotation inputFinalMap, Rotation inputTargetMap,
            ErrorCallback<Void> callback) {
        viewWidth = width;
        viewHeight = height;
        inputBuffer = buffer;
        bitmapConfig = config;
        textureMap = inputMap;
        finalMap = inputFinalMap;
        targetMap = inputTargetMap;
        captureCallback = callback;
    }

    /**
     * A non-null buffer switches the next draw from view rendering to bitmap rendering;
     * applyTextureMap may swap the width and height later.
     */
    public void setOutput(ByteBuffer buffer, int width, int height, ErrorCallback<Bitmap> callback) {
        outputWidth = width;
        outputHeight = height;
        outputBuffer = buffer;
        bitmapCallback = callback;
    }

    /**
     * Recomputes the letterbox scale at once, so the view sizes from setInputs should already be
     * set.
     */
    public void setTextureMap(Rotation map) {
        textureMap = map;
        dirty = true;
        updateRenderMapping();
    }

    /**
     * Fits the input aspect into the view: with a 4:3 input (1.333) and a 1080x1920 view at an
     * even code, viewRatio 0.5625 is smaller, so paddingScale becomes (0.5625/1.333 = 0.421875,
     * 1).
     */
    private void updateRenderMapping() {
        double inputRatio = (CameraTransform.aspectWidth * 1.0 / CameraTransform.aspectHeight);
        double viewRatio;
        // Odd codes compare against the swapped view ratio, matching the width and height swaps in
        // applyTextureMap and renderToView.
        if ((textureMap.code % 2 == 0)) {
            viewRatio = viewWidth * 1.0 / viewHeight;
        }else {
            viewRatio = viewHeight * 1.0 / viewWidth;
        }
        if (viewRatio > inputRatio) {
            float x = 1f;
            float y = (float)(inputRatio / viewRatio);
            paddingScale = new PointF(x, y);
        }else {
            float x = (float)(viewRatio / inputRatio);
            float y = 1f;
            paddingScale = new PointF(x, y);
        }
        // Even indices are x coordinates and odd indices are y coordinates.
        for (int i=0;i<8;i++) {
            if (i % 2 == 0) {
                renderMapping[i] = CameraTransform.NORMAL_TEXCOORDS[i] * paddingScale.x;
            }else {
                renderMapping[i] = CameraTransform.NORMAL_TEXCOORDS[i] * paddingScale.y;
            }
        }
    }

    /**
     * Unlike setTextureMap, this uses flipped coordinates with no letterboxing and swaps the
     * output size for odd codes; each call with an odd code swaps again, so it is applied once per
     * output.
     */
    public void applyTextureMap(Rotation map) {
        textureMap = map;
        if (textureMap.code % 2 == 1) {
            // Swaps in place through sums: 4000x3000 goes to 7000, then 4000, then 3000, which
            // gives 3000x4000.
            outputWidth += outputHeight;
            outputHeight = outputWidth - outputHeight;
            outputWidth -= outputHeight;
        }
        for (int i=0;i<8;i++) {
            renderMapping[i] = CameraTransform.FLIPPED_TEXCOORDS[i];
        }
    }

    @Override
    void draw() {
        // Until setInputs provides a nonzero size, draw only clears the screen.
        if (viewWidth > 0 && viewHeight > 0) {
            Effect current = editor.postPart.currentFilter();
            if (current != null) {
                // Program id 0 means the program has not yet been compiled in this GL context;
                // native code creates it for the effect.
                if (current.getProgramId() == 0) {
                    char[] vs = current.getVertexShader().toCharArray();
                    char[] fs = current.getFragmentShader().toCharArray();
                    CameraJni.onCreateProgram(vs, vs.length,
                            fs, fs.length, current, !current.isFrameDependent());
                }
                // A different filter makes any cached blur or histogram output stale.
                if (lastFilter != current) {
                    dirty = true;
                    lastFilter = current;
                }
            }
            // Blur filters are looked up by frame size and compiled before use, the same way as
            // the fixed pixel-size and histogram filters.
            BlurFilter verticalBlur = BlurFilter.forSizeVertical(viewWidth, viewHeight),
                    horizontalBlur = BlurFilter.forSizeHorizontal(viewWidth, viewHeight);
            if (verticalBlur.getProgramId() == 0) {
                char[] vs = verticalBlur.getVertexShader().toCharArray();
                char[] fs = verticalBlur.getFragmentShader().toCharArray();
                CameraJni.onCreateProgram(vs, vs.length,
                        fs, fs.length, verticalBlur, !verticalBlur.isFrameDependent());
            }
            if (horizontalBlur.getProgramId() == 0) {
                char[] vs = horizontalBlur.getVertexShader().toCharArray();
                char[] fs = horizontalBlur.getFragmentShader().toCharArray();
                CameraJni.onCreateProgram(vs, vs.length,
                        fs, fs.length, horizontalBlur, !horizontalBlur.isFrameDependent());
            }
            if (PixelSizeFilter.INSTANCE.getProgramId() == 0) {
                char[] vs = PixelSizeFilter.INSTANCE.getVertexShader().toCharArray();
                char[] fs = PixelSizeFilter.INSTANCE.getFragmentShader().toCharArray();
                CameraJni.onCreateProgram(vs, vs.length,
                        fs, fs.length, PixelSizeFilter.INSTANCE,
                        !PixelSizeFilter.INSTANCE.isFrameDependent());
            }
            if (HistogramBlockFilter.INSTANCE.getProgramId() == 0) {
                char[] vs = HistogramBlockFilter.INSTANCE.getVertexShader().toCharArray();
                char[] fs = HistogramBlockFilter.INSTANCE.getFragmentShader().toCharArray();
                CameraJni.onCreateProgram(vs, vs.length,
                        fs, fs.length, HistogramBlockFilter.INSTANCE,
                        !HistogramBlockFilter.INSTANCE.isFrameDependent());
            }
            if (currentMode != editor.mode) {
                dirty = true;
                currentMode = editor.mode;
            }
            // Uploads inputBuffer as the post texture once; bitmapConfig must be set, because its
            // ordinal tells native code the pixel format.
            if (!postTextureReady) {
                PixelSizeFilter.INSTANCE.setPixelSize(viewWidth, viewHeight);
                DebugLogger.logTest("frame config ordinal "+bitmapConfig.ordinal());
                CameraJni.onPreparePostTexture(inputBuffer, viewWidth, viewHeight,
                        bitmapConfig.ordinal(), PixelSizeFilter.INSTANCE);
                postTextureReady = true;
            }
            if (current != null) {
                current.deactivate();
            }
            // A pending output buffer takes priority over rendering to the view.
            if (outputBuffer != null) {
                renderToBitmap(current);
            }else {
                renderToView(current);
            }
        }else {
            CameraJni.onRenderClear();
        }
    }

    private void renderToBitmap(Effect current) {
        // A missing size, filter or callback skips rendering and leaves the output buffer in place
        // for a later draw.
        if (outputWidth == 0 || outputHeight == 0 || current == null || bitmapCallback == null) {
            return;
        }
        // finalMap sets the orientation of the saved image, and its odd codes swap the output size
        // used below.
        applyTextureMap(finalMap);
        CameraJni.onUpdateRenderMappingFinal(renderMapping);
        current.setDirection(textureMap.code, targetMap.code);
        current.setFrameAdjust(outputWidth, outputHeight, outputWidth, outputHeight,
                editor.zoomScale);
        if (editor.mode == FilterMode.Normal) {
            CameraJni.onRenderFinal(outputBuffer, outputWidth, outputHeight, current);
        }else if (editor.mode == FilterMode.TiltDot ||
                editor.mode == FilterMode.TiltLine) {
            BlurFilter verticalBlur = BlurFilter.forSizeVertical(outputWidth, outputHeight),
                    horizontalBlur = BlurFilter.forSizeHorizontal(outputWidth, outputHeight);
            CameraJni.onRenderFinalBlur(outputBuffer, outputWidth, outputHeight,
                    verticalBlur, horizontalBlur, current);
        }else if (editor.mode == FilterMode.Lux) {
            CameraJni.onRenderFinalLux(outputBuffer, outputWidth, outputHeight,
                    HistogramBlockFilter.INSTANCE, current);
        }
        // The bitmap is RGB_565 whatever bitmapConfig is, so the output buffer must hold at least
        // two bytes per pixel.
        Bitmap bitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.RGB_565);
        bitmap.copyPixelsFromBuffer(outputBuffer);
        if (bitmapCallback != null) {
            bitmapCallback.onError(bitmap, null);
        }
        // The buffer is freed after the callback has the bitmap; if it was also the input buffer,
        // inputBuffer is dropped so that release does not free it again.
        CameraJni.freeNativeByteBuffer(outputBuffer);
        ((Buffer) outputBuffer).clear();
        if (outputBuffer == inputBuffer) { inputBuffer = null; }
        outputBuffer = null;
        bitmapCallback = null;
    }

    private void renderToView(Effect current) {
        if (viewWidth == 0 || viewHeight == 0 || current == null) {
            return;
        }
        // The letterbox scale is recomputed every frame because textureMap or the sizes may have
        // changed.
        updateRenderMapping();
        // The filter frame size uses rotated dimensions: a 3000x4000 source with an odd code gives
        // 4000x3000.
        int nextViewWidth = viewWidth, nextViewHeight = viewHeight;
        if (textureMap.code % 2 == 1) {
            nextViewWidth += nextViewHeight;
            nextViewHeight = nextViewWidth - nextViewHeight;
            nextViewWidth -= nextViewHeight;
        }
        CameraJni.onUpdateRenderMapping(renderMapping);
        current.setDirection(textureMap.code, targetMap.code);
        current.setFrameAdjust(nextViewWidth, nextViewHeight,
                nextViewWidth, nextViewHeight, editor.zoomScale);
        if (editor.mode == FilterMode.Normal) {
            CameraJni.onRenderPostView(current);
            // Normal mode leaves dirty set, so switching to a blur or Lux mode forces a recompute.
            dirty = true;
        }else if (editor.mode == FilterMode.TiltDot ||
                editor.mode == FilterMode.TiltLine) {
            // Margin of the letterboxed image in normalized view coordinates: paddingScale
            // (0.421875, 1) gives (0.2890625, 0).
            PointF startPoint = new PointF((1.0f - paddingScale.x) / 2,
                    (1.0f - paddingScale.y) / 2);
            BlurFilter verticalBlur = BlurFilter.forSizeVertical(viewWidth, viewHeight),
                    horizontalBlur = BlurFilter.forSizeHorizontal(viewWidth, viewHeight);
            // The blur center and drag update only when the gesture started inside the image;
            // otherwise the filters keep their previous settings.
            if (editor.startPoint.x > startPoint.x &&
                    editor.startPoint.x < 1.0 - startPoint.x &&
                    editor.startPoint.y > startPoint.y &&
                    editor.startPoint.y < 1.0 - startPoint.y) {
                // Maps view coordinates to image coordinates: x 0.5 becomes (0.5 - 0.2890625) /
                // 0.421875 = 0.5.
                PointF originPoint = new PointF(
                        (editor.startPoint.x - startPoint.x) / paddingScale.x,
                        (editor.startPoint.y - startPoint.y) / paddingScale.y),
                        nextPoint = new PointF(
                                (editor.currentPoint.x - startPoint.x) / paddingScale.x,
                                (editor.currentPoint.y - startPoint.y) / paddingScale.y);
                // TiltDot uses type 1 and TiltLine uses type 2; the vertical pass gets mask 0 and
                // the horizontal pass gets the fade alpha.
                verticalBlur.setType(editor.mode == FilterMode.TiltDot ? 1 : 2);
                verticalBlur.setMask(0f);
                verticalBlur.setTexelStep(nextViewWidth, nextViewHeight, editor.zoomScale);
                verticalBlur.setCenter(originPoint);
                verticalBlur.applyDrag(nextPoint, editor.totalScale);
                horizontalBlur.setType(editor.mode == FilterMode.TiltDot ? 1 : 2);
                horizontalBlur.setMask(editor.fadeAlpha);
                horizontalBlur.setTexelStep(nextViewWidth, nextViewHeight, editor.zoomScale);
                horizontalBlur.setCenter(originPoint);
                horizontalBlur.applyDrag(nextPoint, editor.totalScale);
            }
            // Cleared before native code reads the copy, so a request made meanwhile is kept.
            boolean blurDirty = dirty;
            dirty = false;
            CameraJni.onRenderPostViewBlur(verticalBlur, horizontalBlur, current,
                    editor.fadeAlpha, blurDirty);
        }else if (editor.mode == FilterMode.Lux) {
            HistogramBlockFilter.INSTANCE.setRank(editor.filterRank);
            // Same copy-then-clear order as the blur path.
            boolean luxDirty = dirty;
            dirty = false;
            CameraJni.onRenderPostViewClahe(HistogramBlockFilter.INSTANCE, current,
                    editor.filterRank, luxDirty);
        }
        // The capture callback fires once, after the first view render, with null arguments.
        if (captureCallback != null) {
            captureCallback.onError(null, null);
            captureCallback = null;
        }
    }

    /**
     * Called on surface creation: resets the fixed helper filters and forces a fresh source upload
     * and recompute.
     */
    void recycleFilters() {
        PixelSizeFilter.INSTANCE.resetState();
        HistogramBlockFilter.INSTANCE.resetState();
        BlurFilter.DEFAULT_HORIZONTAL.resetState();
        BlurFilter.DEFAULT_VERTICAL.resetState();
        BlurFilter.SMALL_HORIZONTAL.resetState();
        BlurFilter.SMALL_VERTICAL.resetState();
        BlurFilter.MEDIUM_HORIZONTAL.resetState();
        BlurFilter.MEDIUM_VERTICAL.resetState();
        BlurFilter.LARGE_HORIZONTAL.resetState();
        BlurFilter.LARGE_VERTICAL.resetState();
        dirty = true;
        postTextureReady = false;
    }

    /**
     * The surface size is ignored here; sizes come from setInputs.
     */
    void setViewSize(int w, int h) { }

    @Override
    void reset() {
        textureMap = Rotation.NORMAL;
        targetMap = Rotation.NORMAL;
        dirty = true;
        postTextureReady = false;
    }

    @Override
    void release() {
        if (inputBuffer != null) {
            CameraJni.freeNativeByteBuffer(inputBuffer);
            ((Buffer) inputBuffer).clear();
            if (inputBuffer == outputBuffer) {
                outputBuffer = null;
            }
            inputBuffer = null;
        }
        if (outputBuffer != null) {
            CameraJni.freeNativeByteBuffer(outputBuffer);
            ((Buffer) outputBuffer).clear();
            outputBuffer = null;
        }
        System.gc();
        for (int i=0;i<8;i++) {
            renderMapping[i] = CameraTransform.NORMAL_TEXCOORDS[i];
        }
        viewWidth = 0;
        viewHeight = 0;
        outputWidth = 0;
        outputHeight = 0;
        bitmapCallback = null;
    }

}
