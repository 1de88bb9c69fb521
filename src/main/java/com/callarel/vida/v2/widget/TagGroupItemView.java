/*
 * One row of a tag list that holds two SubTileViews side by side, bound to the first and second
 * tag of a Section; a tile is hidden when its tag is absent.
 */
package com.callarel.vida.v2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.callarel.util.DeviceUtils;
import com.callarel.vida.v2.model.Section;

public class TagGroupItemView extends LinearLayout {

	private Section group;
	
	private SubTileView leftTile;
	private SubTileView rightTile;
	
	public TagGroupItemView(Context context) {
		this(context, null);
	}

	public TagGroupItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setOrientation(HORIZONTAL);
		
		int width = (int) ((DeviceUtils.screenWidth - DeviceUtils.dpToPx(30)) / 2f);
		// Tile height is 0.74 of its width plus 35dp, e.g. a width of 495 px gives 366 px plus
		// 35dp in pixels.
		int height = (int) (width * 0.74f) + DeviceUtils.dpToPx(35);
		
		leftTile = new SubTileView(context);
		rightTile = new SubTileView(context);
		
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
		
		// With a null tag list nothing is rebound or hidden, so the tiles keep whatever a previous
		// bind left.
		if (group.tags != null) {
			if (group.tags.size() > 0) {
				leftTile.setVisibility(View.VISIBLE);
				leftTile.bind(group.tags.get(0));
			} else {
				leftTile.setVisibility(View.GONE);
			}
			
			if (group.tags.size() > 1) {
				rightTile.setVisibility(View.VISIBLE);
				rightTile.bind(group.tags.get(1));
			} else {
				rightTile.setVisibility(View.GONE);
			}
		}
	}
}
