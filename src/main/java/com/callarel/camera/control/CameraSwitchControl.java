/*
 * Overlay holding an ImageView that steps the CameraController to the next camera id on each
 * click. The camera count is read once at construction. With fewer than two cameras, the button is
 * made invisible so it cannot be tapped. attach and detach add the button to and remove it from
 * the control view. layout pins the button to the top-right corner. reset and setRotation turn the
 * icon.
 */
package com.callarel.camera.control;

import android.annotation.TargetApi;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.callarel.app.DeviceInfo;
import com.callarel.camera.CameraController;
import com.callarel.camera.CameraControlView;
import com.callarel.util.DeviceUtils;
import com.callarel.vida.R;

public class CameraSwitchControl extends BaseOverlay {

    private ImageView switchButton;
    private CameraController controller;

    private int cameraCount;

    public CameraSwitchControl(Context context, CameraController controller) {

        this.controller = controller;
        // This cached count decides the button's visibility and is also the modulus in
        // switchCamera.
        this.cameraCount = CameraController.getCameraCount();

        initView(context);
    }

    private void initView(Context context) {

        switchButton = new ImageView(context);

        switchButton.setImageResource(R.drawable.camera_switch);

        int padding = DeviceUtils.dpToPxAdjusted(10);

        switchButton.setPadding(padding, padding, padding, padding);

        switchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                switchCamera();
            }
        });

        if (cameraCount < 2) {

            // INVISIBLE stops drawing and clicks, but the view keeps its layout space.
            switchButton.setVisibility(View.INVISIBLE);

        } else {

            switchButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void attach(CameraControlView root) {

        root.addView(switchButton, new RelativeLayout.LayoutParams(
                DeviceUtils.dpToPxAdjusted(52),
                DeviceUtils.dpToPxAdjusted(52)));
    }

    @Override
    public void detach(CameraControlView root) {

        root.removeView(switchButton);
    }

    @Override
    public void layout(int left, int top, int right, int bottom) {

        // Uses the measured size, so the button must have been measured (52dp square from attach)
        // before this runs.
        switchButton.layout(right - switchButton.getMeasuredWidth(), top,
                right, top + switchButton.getMeasuredHeight());
    }

    private void switchCamera() {

        int curId = controller.getCameraId();
        // Moves to the next id and wraps, e.g. with 2 cameras id 1 becomes 0. This assumes camera
        // ids run from 0 to cameraCount-1.
        int newId = (curId + 1) % cameraCount;

        controller.setCameraId(newId);
    }

    @Override
    @TargetApi(11)
    public void reset() {

        // View.setRotation exists only from API 11, so older versions skip the reset.
        if (DeviceInfo.sdkVersion > 10) {
            switchButton.setRotation(0f);
        }
    }

    @Override
    @TargetApi(11)
    public void setRotation(int rotation) {

        switchButton.setRotation(rotation);
    }
}
