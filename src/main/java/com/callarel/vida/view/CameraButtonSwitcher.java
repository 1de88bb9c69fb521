/*
 * Switch tied to the isVidaCamera preference in CameraPrefs: the constructor sets its checked
 * state from the stored value, and each toggle saves the new state with setVidaCamera.
 */
package com.callarel.vida.view;

import android.content.Context;
import android.util.AttributeSet;

import com.callarel.camera.CameraPrefs;
import com.callarel.vida.widget.SettingSwitcher;

public class CameraButtonSwitcher extends SettingSwitcher {
    
    public CameraButtonSwitcher(Context context) {
        this(context,null);
    }
    
    public CameraButtonSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setChecked(CameraPrefs.isVidaCamera());
    }

    @Override
    public void onSwitchChanged(boolean isChecked) {
        CameraPrefs.setVidaCamera(isChecked);
    }

}
