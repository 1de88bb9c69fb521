/*
 * Switch widget tied to the debug UI preference: it shows the stored value when created and writes
 * every change back through NormalPrefs.
 */
package com.callarel.debug;

import android.content.Context;
import android.util.AttributeSet;

import com.callarel.vida.NormalPrefs;
import com.callarel.vida.widget.SettingSwitcher;

public class DebugButtonSwitcher extends SettingSwitcher {

    public DebugButtonSwitcher(Context context) {
        this(context, null);
    }

    public DebugButtonSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        setChecked(NormalPrefs.isDebugUi());
    }

    @Override
    public void onSwitchChanged(boolean checked) {
        NormalPrefs.setDebugUi(checked);
    }

}
