/*
 * Bold white single-line label on a red button background that opens the tag screen for its Tag
 * when tapped.
 */
package com.callarel.vida.v2.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.callarel.util.DeviceUtils;
import com.callarel.vida.R;
import com.callarel.vida.v2.activities.TagActivity;
import com.callarel.vida.v2.model.Tag;

public class TagView extends TextView implements View.OnClickListener {
	
	private Tag tag;
	
	public TagView(Context context) {
		this(context, null);
	}

	public TagView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		int padding = DeviceUtils.dpToPx(10);
		
		setTextSize(14);
		setTextColor(getResources().getColor(R.color.v2_font_white));
		setTypeface(null, Typeface.BOLD);
		setGravity(Gravity.CENTER);
		setBackgroundResource(R.drawable.v2_btn_bg_red);
		setPadding(padding, 0, padding, 0);
		setSingleLine();
		setEllipsize(TextUtils.TruncateAt.END);
		
		setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Clicks are ignored while no Tag is held; otherwise the id and name go to TagActivity
		// under the same extra keys the tile views use.
		if (tag != null) {
			Intent i = new Intent(getContext(), TagActivity.class);
			i.putExtra("tag_id", tag.tagId);
			i.putExtra("tag_name", tag.name);
			getContext().startActivity(i);
		}
	}
}
