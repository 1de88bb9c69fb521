/*
 * Switch widget tied to the debug cache preference in NormalPrefs: it is checked from the stored
 * value when built and saves each toggle straight back.
 */
package com.callarel.debug;

import android.content.Context;
import android.util.AttributeSet;

import com.callarel.vida.NormalPrefs;
import com.callarel.vida.widget.SettingSwitcher;

public class DebugCacheButtonSwitcher extends SettingSwitcher {

    public DebugCacheButtonSwitcher(Context context) {
        this(context, null);
    }

    public DebugCacheButtonSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        setChecked(NormalPrefs.isDebugCache());
    }

    @Override
    public void onSwitchChanged(boolean checked) {
        NormalPrefs.setDebugCache(checked);
    }

}
