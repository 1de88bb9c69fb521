/*
 * Builds a horizontal bar of five tabs from an inflated layout, with an indicator view that is
 * shown only under the selected tab. A click maps the tab's view id to an index from 0 to 4,
 * updates the look through setIndicator, and notifies the listener only when the index changed.
 * Calling setIndicator directly changes the look without any notification, and the bar starts on
 * tab 0.
 */
package com.callarel.vida.v2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.callarel.vida.R;

public class NearbyTabView extends LinearLayout implements View.OnClickListener {
	
	public static interface OnTabSelectedListener {
		void onTabSelected(int index);
	}
	
	private OnTabSelectedListener tabListener;
	private View[] tabViews;
	private View[] indicatorViews;
	
	/**
	 * -1 means no tab is selected; the constructor replaces it right away through setIndicator(0).
	 */
	private int currentIndex = -1;
	
	public NearbyTabView(Context context, AttributeSet attrs) {
		super(context, attrs);		
		setOrientation(HORIZONTAL);
		
		LayoutInflater.from(context).inflate(R.layout.v2_nearby_tab, this);
		
		final int tabCount = 5;
		tabViews = new View[tabCount];
		indicatorViews = new View[tabCount];
		
		tabViews[0] = findViewById(R.id.v2_nearby_tab_1);
		tabViews[1] = findViewById(R.id.v2_nearby_tab_2);
		tabViews[2] = findViewById(R.id.v2_nearby_tab_3);
		tabViews[3] = findViewById(R.id.v2_nearby_tab_4);
		tabViews[4] = findViewById(R.id.v2_nearby_tab_5);
		
		indicatorViews[0] = findViewById(R.id.v2_nearby_tab_1_indicator);
		indicatorViews[1] = findViewById(R.id.v2_nearby_tab_2_indicator);
		indicatorViews[2] = findViewById(R.id.v2_nearby_tab_3_indicator);
		indicatorViews[3] = findViewById(R.id.v2_nearby_tab_4_indicator);
		indicatorViews[4] = findViewById(R.id.v2_nearby_tab_5_indicator);
		
		for (int i = 0; i < tabCount; i++) {
			tabViews[i].setOnClickListener(this);
		}
		
		setIndicator(0);
	}
	
	public void setListener(OnTabSelectedListener listener) {
		tabListener = listener;
	}
	
	/**
	 * Marks tab idx as selected and shows its indicator, clearing every other tab. An idx outside
	 * 0 to 4 leaves all five tabs unselected and all indicators hidden.
	 */
	public void setIndicator(int idx) {
		currentIndex = idx;
		for (int i = 0; i < 5; i++) {
			if (currentIndex == i) {
				tabViews[i].setSelected(true);
				indicatorViews[i].setVisibility(VISIBLE);
			} else {
				tabViews[i].setSelected(false);
				indicatorViews[i].setVisibility(GONE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// A view id that matches none of the five cases falls back to index 0.
		int pos = 0;
		switch (v.getId()) {
		case R.id.v2_nearby_tab_1:
			pos = 0;
			break;
		case R.id.v2_nearby_tab_2:
			pos = 1;
			break;
		case R.id.v2_nearby_tab_3:
			pos = 2;
			break;
		case R.id.v2_nearby_tab_4:
			pos = 3;
			break;
		case R.id.v2_nearby_tab_5:
			pos = 4;
			break;
		}
		// Clicking the tab that is already selected does nothing, so the listener hears each
		// change once.
		if (pos != currentIndex) {
			setIndicator(pos);
			if (tabListener != null) {
				tabListener.onTabSelected(currentIndex);
			}
		}
	}
}
