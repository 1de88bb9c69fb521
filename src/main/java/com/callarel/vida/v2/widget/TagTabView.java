/*
 * Row of four tabs inflated from a layout, each paired with an indicator view; one tab at a time
 * is marked selected and shows its indicator. A click maps the tapped view's id to an index,
 * updates the marks through setIndicator and tells the listener, but only when the index changes.
 */
package com.callarel.vida.v2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.callarel.vida.R;

public class TagTabView extends LinearLayout implements View.OnClickListener {
	
	private View[] tabs;
	private View[] indicators;
	private int selectedIndex = -1;
	
	public interface OnTabSelectedListener {
		public void onTabSelected(int idx);
	}
	
	private OnTabSelectedListener listener;

	public TagTabView(Context context) {
		this(context, null);
	}
	
	public TagTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setOrientation(HORIZONTAL);
		
		LayoutInflater.from(context).inflate(R.layout.v2_tag_tab, this);
		
		tabs = new View[4];
		indicators = new View[4];
		
		tabs[0] = findViewById(R.id.v2_tag_tab_1);
		tabs[1] = findViewById(R.id.v2_tag_tab_2);
		tabs[2] = findViewById(R.id.v2_tag_tab_3);
		tabs[3] = findViewById(R.id.v2_tag_tab_4);
		
		indicators[0] = findViewById(R.id.v2_tag_tab_1_indicator);
		indicators[1] = findViewById(R.id.v2_tag_tab_2_indicator);
		indicators[2] = findViewById(R.id.v2_tag_tab_3_indicator);
		indicators[3] = findViewById(R.id.v2_tag_tab_4_indicator);
		
		for (int i=0; i<4; ++i) {
			tabs[i].setOnClickListener(this);
		}
		
		setIndicator(0);
	}
	
	public void setListener(OnTabSelectedListener model) {
		listener = model;
	}
	
	/**
	 * Does not call the listener, so selecting from code is silent; an index outside 0 to 3
	 * unselects every tab and hides every indicator.
	 */
	public void setIndicator(int idx) {
		selectedIndex = idx;
		
		for (int i=0; i<4; ++i) {
			if (selectedIndex == i) {
				tabs[i].setSelected(true);
				indicators[i].setVisibility(View.VISIBLE);
			} else {
				tabs[i].setSelected(false);
				indicators[i].setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View view) {
		// An id other than the four tab ids leaves idx at 0.
		int idx = 0;
		
		switch (view.getId()) {
		case R.id.v2_tag_tab_1:
			idx = 0;
			break;
		case R.id.v2_tag_tab_2:
			idx = 1;
			break;
		case R.id.v2_tag_tab_3:
			idx = 2;
			break;
		case R.id.v2_tag_tab_4:
			idx = 3;
			break;
		}
		
		// Tapping the tab that is already selected does nothing and sends no callback.
		if (idx != selectedIndex) {
			setIndicator(idx);
			if (listener != null) { listener.onTabSelected(selectedIndex); }
		}
	}
}
