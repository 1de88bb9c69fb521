/*
 * Tile for one task category: a cropped cover image with the category name laid over its left
 * side, which opens the task screen when tapped. bind loads the cover and sets the title, and
 * onClick passes the category name under the extra key q, so bind must run before the first tap.
 */
package com.callarel.vida.v2.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.callarel.util.DeviceUtils;
import com.callarel.vida.R;
import com.callarel.vida.v2.activities.TaskActivity;
import com.callarel.vida.v2.model.Section;

public class TaskTileView extends FrameLayout implements View.OnClickListener {
	
	private Context context;
	private FilterImageView cover;
	private TextView titleText;
	
	private Section.Category task;

	public TaskTileView(Context context) {
		this(context, null);
	}

	public TaskTileView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
		
		setBackgroundResource(R.drawable.v2_bg_white);
		int padding = DeviceUtils.dpToPx(5);
		setPadding(padding, padding, padding, padding);
		
		// Cover
		cover = new FilterImageView(context);
		cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
		cover.setBackgroundColor(getResources().getColor(R.color.v2_window_bg));
		// Added before the title, so the FrameLayout draws the title on top of the cover.
		addView(cover);
		
		// Title
		titleText = new TextView(context);
		titleText.setTextSize(16);
		titleText.setTextColor(getResources().getColor(R.color.v2_font_white));
		LayoutParams p = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Vertically centred and inset 10dp from the tile's left edge.
		p.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		p.leftMargin = DeviceUtils.dpToPx(10);
		addView(titleText, p);
		
		setOnClickListener(this);
	}
	
	public void bind(Section.Category model) {
		task = model;
		
		cover.loadImage(model.coverFile);
		titleText.setText(task.name);
	}

	@Override
	public void onClick(View v) {
		Intent i = new Intent(context, TaskActivity.class);
		i.putExtra("q", task.name);
		context.startActivity(i);
	}
}
