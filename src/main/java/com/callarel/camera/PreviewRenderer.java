/*
 * Draws live camera preview frames through the selected effect. Frames arrive either as byte
 * buffers through onPreviewFrame, which uploads them to native code, or as notices through
 * queueFrame when the camera writes into a texture; both paths record the filter, the orientation
 * and a callback. draw compiles the needed input and effect programs, updates coordinate mappings
 * when sizes or zoom change, and binds effect bitmaps. If any callbacks were queued, it draws a
 * new input frame and drains them; otherwise it redraws the last frame. release clears the sizes
 * and the queued callbacks, after which draw only clears the screen.
 */
package com.callarel.camera;

import android.graphics.Bitmap;

import com.callarel.app.DeviceInfo;
import com.callarel.camera.CameraTransform.Rotation;
import com.callarel.camera.filter.ClearFrameFilter;
import com.callarel.camera.filter.Effect;
import com.callarel.camera.filter.NullFrameFilter;
import com.callarel.camera.filter.UvFrameFilter;
import com.callarel.debug.DebugLogger;
import com.callarel.vida.media.ErrorCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class PreviewRenderer extends BaseRenderer {
    private int viewWidth, viewHeight, previewWidth, previewHeight;
    private Rotation textureMap = Rotation.NORMAL,
            targetMap = Rotation.NORMAL;
    private CameraController cameraAgent;
    /**
     * Frame producers fill this list and draw drains it, so it is a synchronized list.
     */
    private List<ErrorCallback<Object>> pendingCallbacks;
    private int frameCount = 0;
    private float previewMapping[] = new float[8];
    private float renderMapping[] = new float[8];
    private float drawOffsetX, drawOffsetY;
    /**
     * Starts at -1 so that the first draw after sizes are known sees a mismatch with the
     * controller's zoom and computes the mapping.
     */
    private float appliedZoom = -1;
    private Effect filter;

    public PreviewRenderer(CameraController cameraAgent_) {
        cameraAgent = cameraAgent_;
        pendingCallbacks = Collections.synchronizedList(new ArrayList<ErrorCallback<Object>>());
    }

    /**
     * Both offsets go to onPreviewDrawFrame, and reset sets them back to -1.
     */
    public void resetDrawOffset() {
        drawOffsetY = -1;
        drawOffsetX = -1;
    }

    /**
     * Only a real size change recomputes the mapping.
     */
    public void setViewSize(int w, int h) {
        if (viewWidth != w || viewHeight != h) {
            viewWidth = w;
            viewHeight = h;
            updateMapping();
        }
    }

    public void onPreviewFrame(byte[] buffer, int width, int height, Effect inputFilter,
            ErrorCallback<Object> callback, Rotation inputMap, Rotation targetInputMap) {
        // instanceof is false for null, so a null filter drops the frame together with its
        // callback.
        if (!(inputFilter instanceof Effect) ) {
            return;
        }
        if (previewWidth != width || previewHeight != height) {
            previewWidth = width;
            previewHeight = height;
            updateMapping();
        }
        // Uploads the raw frame at once; queueFrame skips this because its image comes from a
        // texture.
        CameraJni.onPreviewFrameUpdate(buffer, width, height);
        this.filter = inputFilter;
        textureMap = inputMap;
        targetMap = targetInputMap;
        pendingCallbacks.add(callback);
    }

    public void queueFrame(int width, int height, Effect inputFilter,
            ErrorCallback<Object> callback, Rotation inputMap, Rotation targetInputMap) {
        if (!(inputFilter instanceof Effect) ) {
            return;
        }
        if (previewWidth != width || previewHeight != height) {
            previewWidth = width;
            previewHeight = height;
            updateMapping();
        }
        this.filter = inputFilter;
        textureMap = inputMap;
        targetMap = targetInputMap;
        pendingCallbacks.add(callback);
    }

    /**
     * With a 1280x720 preview and zoom 0, the preview scale is (1, 0.5625); a 1080x1920 view gives
     * a render scale of (1920/1080 ≈ 1.778, 1).
     */
    private void updateMapping() {
        // Until all four sizes are known, the render mapping is the identity and appliedZoom is
        // left unchanged.
        if (previewWidth == 0 || previewHeight == 0 || viewHeight == 0 || viewWidth == 0 ) {
            for (int i=0;i<8;i++) {
                renderMapping[i] = CameraTransform.NORMAL_TEXCOORDS[i];
            }
            return;
        }
        appliedZoom = cameraAgent.zoom;
        float scale = 1.0f + appliedZoom;
        // One device model gets an extra 0.07 of scale.
        if (DeviceInfo.model.toUpperCase(Locale.ENGLISH).equals("SAMSUNG GALAXY NEXUS")) {
            scale += 0.07f;
            DebugLogger.logTest("updates");
        }
        DebugLogger.logTest("model is "+DeviceInfo.model);
        int size = Math.max(previewWidth, previewHeight);
        float scaleX = (previewWidth * scale) / size;
        float scaleY = (previewHeight * scale) / size;
        size = Math.max(viewWidth, viewHeight);
        float renderX = size * 1.0f / viewWidth;
        float renderY = size * 1.0f / viewHeight;
        for (int i=0;i<8;i++) {
            if (i % 2 == 0) {
                renderMapping[i] = CameraTransform.NORMAL_TEXCOORDS[i] * renderX;
                previewMapping[i] = CameraTransform.NORMAL_TEXCOORDS[i] * scaleX;
            }else {
                renderMapping[i] = CameraTransform.NORMAL_TEXCOORDS[i] * renderY;
                previewMapping[i] = CameraTransform.NORMAL_TEXCOORDS[i] * scaleY;
            }
        }
    }

    @Override
    void draw() {
        // With no size or filter, draw clears the screen and returns, leaving callbacks queued.
        if (previewWidth == 0 || previewHeight == 0 || filter == null) {
            CameraJni.onRenderClear();
            DebugLogger.logInfo(getClass(), "miss filter");
            return;
        }
        // A nonzero count means at least one new frame arrived since the last draw.
        int callbackCount = pendingCallbacks.size();
        // Only the input program matching usesTexturePreview() is compiled.
        if (!cameraAgent.usesTexturePreview() && UvFrameFilter.INSTANCE.getProgramId() == 0) {
            char[] vs = UvFrameFilter.INSTANCE.getVertexShader().toCharArray();
            char[] fs = UvFrameFilter.INSTANCE.getFragmentShader().toCharArray();
            CameraJni.onCreateProgram(vs, vs.length,
                    fs, fs.length, UvFrameFilter.INSTANCE,
                    !UvFrameFilter.INSTANCE.isFrameDependent());
        }
        if (cameraAgent.usesTexturePreview() && ClearFrameFilter.INSTANCE.getProgramId() == 0) {
            char[] vs = ClearFrameFilter.INSTANCE.getVertexShader().toCharArray();
            char[] fs = ClearFrameFilter.INSTANCE.getFragmentShader().toCharArray();
            CameraJni.onCreateProgram(vs, vs.length,
                    fs, fs.length, ClearFrameFilter.INSTANCE,
                    !ClearFrameFilter.INSTANCE.isFrameDependent());
        }
        if (NullFrameFilter.INSTANCE.getProgramId() == 0) {
            char[] vs = NullFrameFilter.INSTANCE.getVertexShader().toCharArray();
            char[] fs = NullFrameFilter.INSTANCE.getFragmentShader().toCharArray();
            CameraJni.onCreateProgram(vs, vs.length,
                    fs, fs.length, NullFrameFilter.INSTANCE,
                    !NullFrameFilter.INSTANCE.isFrameDependent());
        }
        Effect current = filter;
        // Focus and touch points are read from the controller on every frame.
        current.resetFrameAdjust();
        current.setFocusPoint(cameraAgent.focusX, cameraAgent.focusY);
        current.setTouchPoint(cameraAgent.dragX, cameraAgent.dragY);
        current.activate();
        if (current.getProgramId() == 0) {
            char[] vs = current.getVertexShader().toCharArray();
            char[] fs = current.getFragmentShader().toCharArray();
            CameraJni.onCreateProgram(vs, vs.length,
                    fs, fs.length, current, !current.isFrameDependent());
        }
        current.setDirection(textureMap.code, targetMap.code);
        // A zoom change since the last mapping rebuilds both mappings.
        if (appliedZoom != cameraAgent.zoom) {
            updateMapping();
        }
        // Every bitmap is read into an int array and uploaded on each draw, then bound to the
        // texture id that native code returns.
        Bitmap[] bitmaps = current.getBitmaps();
        if (bitmaps != null && bitmaps.length > 0) {
            for (Bitmap bmp : bitmaps) {
                int[] data = new int[bmp.getWidth() * bmp.getHeight()];
                bmp.getPixels(data, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
                int texId = CameraJni.onBindBitmapToTexture(data, bmp.getWidth(), bmp.getHeight());
                current.bindBitmap(bmp, texId);
            }
        }
        // Frame counter passed to the effect; it rises by one per draw until reset.
        current.setFrame(frameCount++);
        if (callbackCount > 0) {
            CameraJni.onUpdateRenderMapping(renderMapping);
            if (cameraAgent.usesTexturePreview()) {
                CameraJni.onPreviewInput14(previewWidth, previewHeight, ClearFrameFilter.INSTANCE,
                        previewMapping);
            }else {
                CameraJni.onPreviewInput(previewWidth, previewHeight, UvFrameFilter.INSTANCE,
                        previewMapping);
            }
            CameraJni.onPreviewDrawFrame(current, drawOffsetX, drawOffsetY, NullFrameFilter.INSTANCE);
            // Drains only the callbacks counted when callbackCount was sampled; later ones wait for
            // the next draw. In the SurfaceTexture path they latch the next camera image.
            for (int i = 0; i < callbackCount && !pendingCallbacks.isEmpty(); i++) {
                ErrorCallback<Object> captured = pendingCallbacks.remove(0);
                captured.onError(true, null);
            }
        }else {
            // With no new frame, draw redraws using the existing input texture.
            CameraJni.onPreviewDrawFrameWithoutNewTexture(current);
        }
    }

    /**
     * Called on surface creation to reset the three input filters for the new surface.
     */
    void bindPreviewPrograms() {
        UvFrameFilter.INSTANCE.resetState();
        ClearFrameFilter.INSTANCE.resetState();
        NullFrameFilter.INSTANCE.resetState();
    }

    @Override
    void reset() {
        frameCount = 0;
        resetDrawOffset();
    }

    @Override
    void release() {
        previewHeight = 0;
        previewWidth = 0;
        pendingCallbacks.clear();
        textureMap = Rotation.NORMAL;
        targetMap = Rotation.NORMAL;
    }

}
