/*
 * Zoom bar that maps an integer level up to 9 onto the CameraController's 0..1 zoom factor, and
 * supplies the ZoomBarOverlay base with its end-cap images and a step of 1. setZoomLevel pushes a
 * level out to the camera. zoomTo pulls a factor back into a level. Both directions use maxLevel
 * as the scale.
 */
package com.callarel.camera.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.callarel.camera.CameraController;
import com.callarel.vida.R;

public class ZoomBarControl extends ZoomBarOverlay {

    private final int maxLevel = 9;
    private final int minLevel = 1;
    private int zoomLevel;
    private CameraController agent;

    public ZoomBarControl(Context context, CameraController controller) {

        super(context);
        agent = controller;
    }

    @Override
    protected Bitmap createLeftCapBitmap(Context context) {

        return BitmapFactory.decodeResource(context.getResources(),
                R.drawable.camera_zoom_bar1);
    }

    @Override
    protected Bitmap createRightCapBitmap(Context context) {

        return BitmapFactory.decodeResource(context.getResources(),
                R.drawable.camera_zoom_bar3);
    }

    @Override
    protected int getMaxZoom() {

        return maxLevel;
    }

    @Override
    protected int getZoomLevel() {

        return zoomLevel;
    }

    @Override
    protected int getZoomStep() {

        return 1;
    }

    @Override
    protected void setZoomLevel(int level) {

        if (agent != null) {

            // E.g. level 3 gives 3/9 ≈ 0.333 as the camera zoom factor. The stored level changes
            // only when a controller is present.
            float factor = ((float) level) / (float) maxLevel;

            agent.setZoom(factor);

            zoomLevel = level;
        }
    }

    @Override
    protected void onZoomStop() {

    }

    @Override
    protected boolean isZoomAvailable() {

        if (agent != null && agent.isOpen())
            return true;
        else
            return false;
    }

    @Override
    public void reset() {

        // An open camera re-syncs the bar from its current zoom; a closed camera hides the bar.
        if (agent.isOpen()) {

            zoomTo(agent.getZoom(), true);

        } else {

            super.hide();
        }
    }

    public void zoomTo(float progress, boolean immediate) {

        // At exactly 1.0 or 0, the ongoing zoom-in or zoom-out is stopped.
        if (progress == 1.0f) {
            stopZoomIn();
        } else if (progress == 0) {
            stopZoomOut();
        }

        // The cast truncates, e.g. progress 0.5 gives (int) 4.5 = 4.
        zoomLevel = (int) (maxLevel * progress);
        notifyControlChanged();
    }
}
