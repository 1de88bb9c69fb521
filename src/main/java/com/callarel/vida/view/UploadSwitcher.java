/*
 * Switch tied to the upload-mode setting in NormalPrefs. It is checked at construction only when
 * the setting is on, and otherwise keeps its default state. Each toggle saves the new value.
 */
package com.callarel.vida.view;

import android.content.Context;
import android.util.AttributeSet;

import com.callarel.vida.NormalPrefs;
import com.callarel.vida.widget.SettingSwitcher;

public class UploadSwitcher extends SettingSwitcher {
    
    public UploadSwitcher(Context context) {
        this(context,null);
    }
    
    public UploadSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(NormalPrefs.isUploadMode()){
            this.setChecked(true);
        }
    }

    @Override
    public void onSwitchChanged(boolean isChecked) {
        NormalPrefs.setUploadMode(isChecked);
    }

}
