/*
 * The click listener forwards each tap to the renderer. attach and detach add the button to and
 * remove it from the CameraControlView. layout places the button in the top-left corner of the
 * given rectangle, at its measured size.
 */
package com.callarel.camera.control;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.callarel.camera.CameraControlView;
import com.callarel.camera.PhotoEffectRenderer;
import com.callarel.util.DeviceUtils;
import com.callarel.vida.R;

/**
 * Overlay with one 52dp rotate button; every tap calls rotate on the renderer.
 */
public class RotateControl extends BaseOverlay {

    private PhotoEffectRenderer agent;

    private ImageView rotateButton;

    public RotateControl(Context context, PhotoEffectRenderer editor) {

        // initView runs before agent is assigned. This works because the click listener reads
        // agent only when a click arrives, which is after construction.
        initView(context);
        this.agent = editor;

    }

    private void initView(Context context) {

        rotateButton = new ImageView(context);

        rotateButton.setImageResource(R.drawable.compoments_rotate);

        int padding = DeviceUtils.dpToPxAdjusted(10);
        rotateButton.setPadding(padding, padding, padding, padding);

        rotateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                agent.rotate();
            }
        });
    }

    @Override
    public void attach(CameraControlView root) {

        root.addView(rotateButton, new RelativeLayout.LayoutParams(
                DeviceUtils.dpToPxAdjusted(52),
                DeviceUtils.dpToPxAdjusted(52)));
    }

    @Override
    public void detach(CameraControlView root) {

        root.removeView(rotateButton);
    }

    @Override
    public void layout(int left, int top, int right, int bottom) {

        // Needs a prior measure pass; the measured size comes from the 52dp LayoutParams set in
        // attach.
        rotateButton.layout(left, top, left + rotateButton.getMeasuredWidth(),
                top + rotateButton.getMeasuredHeight());
    }
}
