/*
 * Edit text that applies the app-wide VidaApp.typeface at construction unless
 * AppUtils.isChineseLocale() returns true, in which case the platform font stays.
 */
package com.callarel.vida.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.callarel.util.AppUtils;
import com.callarel.vida.VidaApp;

public class HelveEditText extends EditText {
	public HelveEditText(Context context) {
		this(context, null);
	}

	public HelveEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!AppUtils.isChineseLocale()) {
			this.setTypeface(VidaApp.typeface);
		}
	}

}
