/*
 * Selectable chip for one tag of a photo draft. Tapping it toggles its selected state and writes
 * the new state back into the bound option, so the draft holds the user's choice.
 */
package com.callarel.vida.v2.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.callarel.util.DeviceUtils;
import com.callarel.vida.R;
import com.callarel.vida.v2.model.PhotoDraft;

public class TagButton extends TextView implements View.OnClickListener {

	private PhotoDraft.SelectableTag option;
	
	public TagButton(Context context) {
		this(context, null);
	}

	public TagButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		int padding = DeviceUtils.dpToPx(10);
		
		setTextSize(14);
		// At most half of the screen width minus 40dp, e.g. a 1080 px screen with 40dp as 120 px
		// gives 480 px; longer names are cut with an ellipsis.
		int maxWidth = (DeviceUtils.screenWidth - DeviceUtils.dpToPx(40)) / 2;
		setMaxWidth(maxWidth);
		setTextColor(getResources().getColorStateList(R.drawable.v2_tag_font_color));
		setGravity(Gravity.CENTER);
		setBackgroundResource(R.drawable.v2_tag_btn_bg);
		setPadding(padding, 0, padding, 0);
		setSingleLine();
		setEllipsize(TextUtils.TruncateAt.END);
		
		setOnClickListener(this);
	}
	
	public void bind(PhotoDraft.SelectableTag model) {
		option = model;
		
		setText(option.tagName);
		setSelected(option.selected);
	}

	@Override
	public void onClick(View arg0) {
		boolean newSelected = !isSelected();
		setSelected(newSelected);
		if (option != null) {
			option.selected = newSelected;
		}
	}
}
