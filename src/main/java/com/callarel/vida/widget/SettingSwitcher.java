/*
 * Settings row with a 40dp left icon, a 16sp label offset past the icon and a SwitchButton at the
 * right edge, all inside a white frame. The icon and label come from the switcher_icon and
 * switcher_title attributes. Each change of the switch's checked state is forwarded to
 * onSwitchChanged, which does nothing here and is meant to be overridden. setChecked also reaches
 * that hook when the new value differs.
 */
package com.callarel.vida.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.callarel.util.DeviceUtils;
import com.callarel.vida.AttrIds;
import com.callarel.vida.R;

public class SettingSwitcher extends FrameLayout {

	private Drawable icon;
	private ImageView iconView;
	private String label;
	private HelveTextView labelView;
	/**
	 * Protected, so subclasses can read or drive the switch directly.
	 */
	protected SwitchButton switchButton;

	public SettingSwitcher(Context context) {
		this(context, null);
	}

	public SettingSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (attrs != null) {
			TypedArray array = context.obtainStyledAttributes(attrs, AttrIds.Styleable.SettingSwitcher);
			icon = array.getDrawable(AttrIds.Styleable.SettingSwitcher_switcher_icon);
			label = array.getString(AttrIds.Styleable.SettingSwitcher_switcher_title);
			array.recycle();
		}

		setBackgroundResource(R.drawable.v2_bg_white);
		int size = DeviceUtils.dpToPx(40);

		iconView = new ImageView(context);
		iconView.setImageDrawable(icon);
		FrameLayout.LayoutParams iParam = new LayoutParams(size, size);
		iParam.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		addView(iconView, iParam);

		labelView = new HelveTextView(context);
		labelView.setText(label);
		labelView.setTextSize(16);
		labelView.setTextColor(getResources().getColor(R.color.v2_font_black));
		FrameLayout.LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		param.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		param.leftMargin = size;
		addView(labelView, param);

		switchButton = new SwitchButton(context);
		// Fires for taps and for setChecked calls alike, but only when the checked state actually
		// changes.
		switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(SwitchButton view, boolean isChecked) {
				onSwitchChanged(isChecked);
			}
		});

		FrameLayout.LayoutParams sParam = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		sParam.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		sParam.rightMargin = DeviceUtils.dpToPx(10);
		addView(switchButton, sParam);
	}

	public void setChecked(boolean check) {
		switchButton.setChecked(check);
	}

	/**
	 * Empty by default; subclasses override it to react to the switch.
	 */
	public void onSwitchChanged(boolean isChecked) {

	}
}
