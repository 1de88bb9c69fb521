/*
 * Owns the SurfaceTexture that receives camera preview images when texture preview is used.
 * createSurfaceTexture asks the bar controller to redraw with a callback that makes a native
 * texture, wraps it in a SurfaceTexture and starts the preview into it. Each frame-available event
 * queues a frame on the preview renderer, with a callback that latches the image through
 * updateTexImage, then requests a redraw. setAgent must be called before either path runs.
 */
package com.callarel.camera;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import com.callarel.camera.CameraTransform.Rotation;
import com.callarel.vida.media.ErrorCallback;

@TargetApi(11)
public class SurfaceTextureHolder {

    protected SurfaceTexture surfaceTexture = null;
    private CameraController cameraAgent;

    @TargetApi(14)
    public void releaseSurfaceTexture() {
        // The listener is removed before release so that no further frame events arrive.
        if (surfaceTexture != null) {
            surfaceTexture.setOnFrameAvailableListener(null);
            surfaceTexture.release();
        }
        surfaceTexture = null;
    }

    void setAgent(CameraController cameraAgent_) {
        cameraAgent = cameraAgent_;
    }

    private final SurfaceTexture.OnFrameAvailableListener frameListener =
            new SurfaceTexture.OnFrameAvailableListener() {

        @Override
        @TargetApi(11)
        public void onFrameAvailable(SurfaceTexture surfaceTexture_) {
            // Back-camera frames use FLIP180 and front-camera frames use N180.
            Rotation textureMap = Rotation.FLIP180;
            Camera.CameraInfo info = cameraAgent.cameraInfo;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                textureMap = Rotation.N180;
            }
            cameraAgent.barController.getRenderer().previewRenderer.queueFrame(
                    cameraAgent.previewSize.width,
                    cameraAgent.previewSize.height, cameraAgent.barController.currentFilter(),
                    new ErrorCallback<Object>(){
                        @Override
                        public void onError(Object result, Throwable error) {
                            // Latches only while the texture exists and the camera is previewing,
                            // since the texture may have been released between queueing and
                            // drawing.
                            if (surfaceTexture != null && cameraAgent.isPreviewing()) {
                                surfaceTexture.updateTexImage();
                            }
                        }
                    }, cameraAgent.preset.getPreviewTransform(),
                    textureMap);
            cameraAgent.barController.redraw(null);
        }
    };

    public void createSurfaceTexture() {
        releaseSurfaceTexture();
        cameraAgent.barController.redraw(new ErrorCallback<Object>() {
            @Override
            @TargetApi(11)
            public void onError(Object result, Throwable error) {
                // The callback may run after the agent or preview size is gone, and then nothing
                // is created.
                if (cameraAgent == null || cameraAgent.previewSize == null) {
                    return;
                }
                int textureId = CameraJni.onCreateTexture(cameraAgent.previewSize.width,
                        cameraAgent.previewSize.height);
                surfaceTexture = new SurfaceTexture(textureId);
                surfaceTexture.setOnFrameAvailableListener(frameListener);
                try {
                    cameraAgent.startTexturePreview(surfaceTexture);
                    surfaceTexture.updateTexImage();
                }catch (Exception e) {
                    // a failed preview start is logged and the half-initialized texture released
                    Log.e("SurfaceTextureHolder", "Failed to start texture preview", e);
                    // The texture is kept if the preview still reports running despite the error.
                    if (!cameraAgent.isPreviewing()) {
                        releaseSurfaceTexture();
                    }
                }
            }
        });
    }

}
