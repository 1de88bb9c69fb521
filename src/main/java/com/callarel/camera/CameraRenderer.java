/*
 * GLSurfaceView callback that forwards each frame to whichever renderer is active, preview or
 * capture, and first runs a one-shot callback on the GL thread. On surface creation it caps the
 * texture size at the GPU limit, resets every filter's state, gives native code the APK path, and
 * resets both renderers' GL state. Both renderer fields are assigned from outside and must be set
 * before the surface callbacks run, because onSurfaceChanged and onSurfaceCreated use them without
 * null checks.
 */
package com.callarel.camera;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.callarel.camera.filter.ActivityFilter;
import com.callarel.camera.filter.Effect;
import com.callarel.debug.DebugLogger;
import com.callarel.vida.VidaApp;
import com.callarel.vida.media.ActivityFilterManager;
import com.callarel.vida.media.ErrorCallback;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CameraRenderer implements GLSurfaceView.Renderer {

    CameraActivity activity;
    CaptureRenderer captureRenderer;
    PreviewRenderer previewRenderer;
    private BaseRenderer activeRenderer;
    private ErrorCallback<Object> pendingCallback;

    public CameraRenderer(Context ctx) {
        activity = (CameraActivity) ctx;
    }

    /**
     * Releases the outgoing renderer before resetting the new one; calling this while capture is
     * already active releases and then resets that same renderer.
     */
    public void useCaptureRenderer() {
        if (activeRenderer != null) {
            activeRenderer.release();
        }
        activeRenderer = captureRenderer;
        if (activeRenderer != null) {
            activeRenderer.reset();
        }
    }

    public void usePreviewRenderer() {
        if (activeRenderer != null) {
            activeRenderer.release();
        }
        activeRenderer = previewRenderer;
        if (activeRenderer != null) {
            activeRenderer.reset();
        }
    }

    /**
     * The callback runs once on the next onDrawFrame with result true and is then dropped; setting
     * another one before that replaces it.
     */
    public void setPendingCallback(ErrorCallback<Object> callback) {
        pendingCallback = callback;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (pendingCallback != null) {
            pendingCallback.onError(true, null);
            pendingCallback = null;
        }
        if (activeRenderer != null) {
            activeRenderer.draw();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        captureRenderer.setViewSize(width, height);
        previewRenderer.setViewSize(width, height);
        CameraJni.onSurfaceChanged(width, height);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        int[] value = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, value, 0);
        // Keeps the smaller of the stored limit and the GPU's limit, e.g. 8192 stored and 4096
        // reported gives 4096.
        CameraTransform.maxSize = Math.min(value[0], CameraTransform.maxSize);
        DebugLogger.logDebug(getClass(), "opengl max texture " + CameraTransform.maxSize);
        // Draw code compiles any filter whose program id is 0, so resetting state here prepares
        // the filters for the new surface.
        for (Effect i : activity.getFilters()) {
            if (i != null) {
                i.resetState();
            }
        }
        if (ActivityFilterManager.getInstance().filters != null) {
            for (ActivityFilter i : ActivityFilterManager.getInstance().filters) {
                i.resetState();
            }
        }
        ApplicationInfo appInfo;
        try {
            appInfo = VidaApp.getInstance().getApplicationContext().getPackageManager()
                    .getApplicationInfo(VidaApp.getInstance().getApplicationContext().getPackageName(),
                            0);
        } catch (PackageManager.NameNotFoundException e) {
            DebugLogger.logError(getClass(), "load assets error", e);
            // Native setup below needs the APK path, so failing to find this app's own package
            // stops surface creation.
            throw new RuntimeException(e);
        }
        CameraJni.onSurfaceCreated(appInfo.sourceDir);
        captureRenderer.recycleFilters();
        previewRenderer.bindPreviewPrograms();
    }

}
