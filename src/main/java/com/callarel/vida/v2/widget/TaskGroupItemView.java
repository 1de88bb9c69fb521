/*
 * One row of a task list that holds two TaskTileViews side by side, bound to the first and second
 * category of a Section; a tile is hidden when its category is absent.
 */
package com.callarel.vida.v2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.callarel.util.DeviceUtils;
import com.callarel.vida.v2.model.Section;

public class TaskGroupItemView extends LinearLayout {
	
	private Section group;
	
	private TaskTileView leftTile;
	private TaskTileView rightTile;
	
	public TaskGroupItemView(Context context) {
		this(context, null);
	}

	public TaskGroupItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setOrientation(HORIZONTAL);
		
		int width = (int) ((DeviceUtils.screenWidth - DeviceUtils.dpToPx(30)) / 2f);
		// Height is 0.74 of the width with nothing added, unlike the tag row, which adds 35dp;
		// e.g. a width of 495 px gives 366 px.
		int height = (int) (width * 0.74f);
		
		leftTile = new TaskTileView(context);
		rightTile = new TaskTileView(context);
		
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(width, height);
		int margin = DeviceUtils.dpToPx(10);
		p.bottomMargin = margin;
		p.topMargin = margin;
		p.leftMargin = margin;
		
		addView(leftTile, p);
		addView(rightTile, p);
	}
	
	public void bind(Section model) {
		group = model;
		
		// A null category list leaves both tiles as the previous bind set them.
		if (group.categories != null) {
			if (group.categories.size() > 0) {
				leftTile.setVisibility(View.VISIBLE);
				leftTile.bind(group.categories.get(0));
			} else {
				leftTile.setVisibility(View.GONE);
			}
			
			if (group.categories.size() > 1) {
				rightTile.setVisibility(View.VISIBLE);
				rightTile.bind(group.categories.get(1));
			} else {
				rightTile.setVisibility(View.GONE);
			}
		}
	}
}
