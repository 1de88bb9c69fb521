/*
 * Plain LinearLayout subclass, generic over a View type, adding only a context-only constructor.
 */
package com.callarel.vida.v2.refreshview;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public class BaseRefreshView<T extends View> extends LinearLayout {
    public BaseRefreshView(Context context) {
        super(context);
    }
}
