/*
 * Hosts a SurfaceView for the camera preview and ties the camera to that surface's lifecycle
 * through a CameraController agent. When the surface is created it is marked ready and the preview
 * starts; when it is destroyed the camera is closed and the flag cleared. resumeCamera restarts
 * the preview only while the surface is ready. setAgent must be called before the surface is
 * created, because without an agent surfaceCreated returns early and the surface is never marked
 * ready.
 */
package com.callarel.camera;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.callarel.debug.DebugLogger;
import com.callarel.util.MessageUtils;
import com.callarel.vida.R;

public class CameraView extends ViewGroup implements SurfaceHolder.Callback {
    protected SurfaceView surfaceView = null;
    protected SurfaceHolder surfaceHolder = null;
    protected CameraActivity activity;
    private CameraController agent;
    private boolean resourceSaving = false;

    /**
     * Volatile, so a value written by the surface callbacks is seen by resumeCamera, which may run
     * off the UI thread since its error path posts to it.
     */
    private volatile boolean surfaceReady = false;

    public CameraView(Context context, AttributeSet attr) {
        super(context, attr);
        activity = (CameraActivity) context;
        initViews();
    }

    public CameraView(Context context) {
        super(context);
        activity = (CameraActivity) context;
        initViews();
    }

    protected void initViews() {
        setBackgroundResource(R.color.black);

        surfaceView = new SurfaceView(getContext());
        addView(surfaceView);

        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        // Needed for camera preview on older Android versions; newer versions set this type
        // automatically and ignore the call.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    void setAgent(CameraController agent) {
        this.agent = agent;
    }

    public void resumeCamera() {
        if (surfaceHolder != null && surfaceReady) {
            try {
                // Any failure to start the preview is logged and shown as a camera error toast,
                // posted to the UI thread.
                agent.startPreview(surfaceHolder);
            } catch (Exception e) {
                DebugLogger.logError(getClass(), "camera view on resume", e);
                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    public void run() {
                        MessageUtils.showToast(R.string.camera_error);
                    }
                });
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Without an agent the surface stays marked not ready, so later resumeCamera calls do
        // nothing.
        if (agent == null) {
            return;
        }
        surfaceReady = true;
        try {
            agent.startPreview(holder);
        } catch (Exception e) {
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                public void run() {
                    MessageUtils.showToast(R.string.camera_error);
                }
            });
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Requires the agent to be set, since it is used here without a null check.
        agent.closeCamera();
        surfaceReady = false;
    }

    // layout for surface view
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changed) {
            // In resource-saving mode the surface keeps existing but is shrunk to a 1-pixel strip
            // near the top, out of sight.
            if (resourceSaving) {
                // surface view to top of screen (out of vision)
                surfaceView.layout(l, 1, r, 2);
            } else {
                surfaceView.layout(l, t, r, b);
            }
        }
    }

    /**
     * Takes effect only at the next layout pass in which the bounds change, because onLayout
     * ignores passes where changed is false.
     */
    public void setSaveResourceMode(boolean mode) {
        resourceSaving = mode;
    }
}
