/*
 * Switch tied to the burst-shoot preference: the constructor sets its checked state from
 * CameraPrefs.isBurstShoot, and each toggle writes the new value back through setBurstShoot.
 */
package com.callarel.vida.view;

import android.content.Context;
import android.util.AttributeSet;

import com.callarel.camera.CameraPrefs;
import com.callarel.vida.widget.SettingSwitcher;

public class BurstModeSwitcher extends SettingSwitcher {

    public BurstModeSwitcher(Context context) {
        this(context,null);
    }
    
    public BurstModeSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setChecked(CameraPrefs.isBurstShoot());
    }

    @Override
    public void onSwitchChanged(boolean isChecked) {
        CameraPrefs.setBurstShoot(isChecked);
    }
    

}
