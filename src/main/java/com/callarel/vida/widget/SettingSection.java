/*
 * Settings row that places a 40dp left icon, an optional 40dp right icon and a 16sp title, offset
 * past the left icon, inside a white frame. The icons and title come from the leftIcon, rightIcon
 * and section_title attributes, which are read before buildViews creates the child views. Only the
 * title can be changed afterwards, through setTitle.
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

public class SettingSection extends FrameLayout {
	private Drawable icon;
	private ImageView iconView;
	private Drawable endIcon;
	private ImageView endIconView;
	private String title;
	private HelveTextView titleView;

	public SettingSection(Context context) {
		this(context, null);
	}

	public SettingSection(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (attrs != null) {
			TypedArray array = context.obtainStyledAttributes(attrs, AttrIds.Styleable.SettingSection);
			icon = array.getDrawable(AttrIds.Styleable.SettingSection_leftIcon);
			endIcon = array.getDrawable(AttrIds.Styleable.SettingSection_rightIcon);
			title = array.getString(AttrIds.Styleable.SettingSection_section_title);
			array.recycle();
		}
		// Must run after the attributes are read, because buildViews reads the icon, endIcon and
		// title fields.
		buildViews(context);
	}

	private void buildViews(Context context) {
		setBackgroundResource(R.drawable.v2_bg_white);
		int size = DeviceUtils.dpToPx(40);

		iconView = new ImageView(context);
		// The left icon view is added even when leftIcon is unset, so its 40dp slot stays reserved
		// and the title keeps the same offset.
		iconView.setImageDrawable(icon);
		FrameLayout.LayoutParams iParam = new LayoutParams(size, size);
		iParam.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		addView(iconView, iParam);

		// The right icon view is created only when rightIcon is set; otherwise endIconView stays
		// null.
		if (endIcon != null) {
			endIconView = new ImageView(context);
			endIconView.setImageDrawable(endIcon);
			FrameLayout.LayoutParams aParam = new LayoutParams(size, size);
			aParam.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			addView(endIconView, aParam);
		}

		titleView = new HelveTextView(context);
		titleView.setText(title);
		titleView.setTextSize(16);
		titleView.setTextColor(getResources().getColor(R.color.v2_font_black));
		FrameLayout.LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		param.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		// A margin equal to the icon size starts the title right after the left icon slot.
		param.leftMargin = size;
		addView(titleView, param);
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}
}
