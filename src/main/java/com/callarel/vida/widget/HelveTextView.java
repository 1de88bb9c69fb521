/*
 * Text view that applies the app-wide VidaApp.typeface at construction unless
 * AppUtils.isChineseLocale() returns true, in which case the platform font stays.
 */
package com.callarel.vida.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.callarel.util.AppUtils;
import com.callarel.vida.VidaApp;

public class HelveTextView extends TextView {

	public HelveTextView(Context context) {
		this(context, null);
	}

	public HelveTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!AppUtils.isChineseLocale()) {
			this.setTypeface(VidaApp.typeface);
		}
	}

}
