/*
 * Hosts an OpenGL ES 2.0 GLSurfaceView drawn by CameraRenderer and fills the window with black
 * behind it. Its measured size is copied into static fields of CameraTransform whenever the size
 * changes. The host must pass its pause and resume on through pauseRendering and resumeRendering.
 */
package com.callarel.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.widget.FrameLayout;

import com.callarel.vida.R;

public class CameraGLView extends FrameLayout {
    protected GLSurfaceView glSurfaceView = null;
    protected CameraRenderer renderer = null;

    public CameraGLView(Context context) {
        super(context);
        initViews();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void initViews() {
        setBackgroundResource(R.color.black);

        glSurfaceView = new GLSurfaceView(getContext());
        glSurfaceView.setEGLContextClientVersion(2);

        renderer = new CameraRenderer(getContext());
        glSurfaceView.setRenderer(renderer);

        // Frames are drawn only when a render is requested, not continuously.
        glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        // Places this surface above other media surfaces in the window while staying behind the
        // window's normal views.
        glSurfaceView.setZOrderMediaOverlay(true);

        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        addView(glSurfaceView, layout);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Static fields shared by everything that reads CameraTransform; they change on each size
        // change of this view.
        CameraTransform.viewWidth = getMeasuredWidth();
        CameraTransform.viewHeight = getMeasuredHeight();
    }

    /**
     * GLSurfaceView expects these calls from the hosting activity's onPause and onResume so it can
     * release and recreate its GL context.
     */
    public void pauseRendering() {
        glSurfaceView.onPause();
    }

    public void resumeRendering() {
        glSurfaceView.onResume();
    }
}
