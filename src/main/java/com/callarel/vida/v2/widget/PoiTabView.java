/*
 * Vertical bar of five POI category tabs with a PoiTabIndicator arrow, inflated from a layout. A
 * click is matched to a tab by view id and routed through setTab, which is also the public way to
 * switch tabs. setTab updates the selected states, moves the arrow and notifies the listener, but
 * only when the index really changes.
 */
package com.callarel.vida.v2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.callarel.vida.R;

/**
 * poi 的 tab 标签bar 
 *
 */
public class PoiTabView extends LinearLayout implements View.OnClickListener {

	public static interface OnTabChangedListener {
		void onTabChanged(int tabIdx);
	}
	
	private OnTabChangedListener tabListener;
	private View[] tabViews;
	private PoiTabIndicator indicator;
	
	private int currentTab;
	
	public PoiTabView(Context context) {
		this(context, null);
	}
	
	public void setOnTabChangedListener(OnTabChangedListener listener) {
		tabListener = listener;
	}
	
	public PoiTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		
		LayoutInflater.from(context).inflate(R.layout.v2_poi_tab, this);
		
		indicator = (PoiTabIndicator) findViewById(R.id.v2_poi_tab_indicator);
		
		tabViews = new View[5];
		tabViews[0] = findViewById(R.id.v2_upload_poi_tab_all);
		tabViews[1] = findViewById(R.id.v2_upload_poi_tab_food);
		tabViews[2] = findViewById(R.id.v2_upload_poi_tab_travel);
		tabViews[3] = findViewById(R.id.v2_upload_poi_tab_hotel);
		tabViews[4] = findViewById(R.id.v2_upload_poi_tab_recreation);
		
		for (int i = 0; i < tabViews.length; i++) {
			tabViews[i].setOnClickListener(this);
		}
		
		// The start state is set directly here because currentTab is already 0, so setTab(0) would
		// return early. As a result no listener call happens at construction.
		tabViews[0].setSelected(true);
		indicator.setCurrent(0);
		currentTab = 0;
	}
	
	/**
	 * An index outside 0 to 4 clears every tab's selection but still moves the arrow and notifies
	 * the listener.
	 */
	public void setTab(int tabIdx) {
		if (currentTab != tabIdx) {
			currentTab = tabIdx;
			for (int i = 0; i < tabViews.length; i++) {
				tabViews[i].setSelected(currentTab == i);
			}
			indicator.setCurrent(tabIdx);
			
			if (tabListener != null) {
				tabListener.onTabChanged(tabIdx);
			}
		}
	}

	@Override
	public void onClick(View v) {
		for (int i = 0; i < tabViews.length; i++) {
			if (tabViews[i].getId() == v.getId()) {
				setTab(i);
				break;
			}
		}
	}
	
}
