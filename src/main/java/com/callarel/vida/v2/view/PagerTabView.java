/*
 * Draws a row of equal-width tabs, one per page of a bound ViewPager's adapter. Clicking a tab
 * moves the pager. The pager's page-change callbacks come back here to mark the selected tab, then
 * go on to an optional outside listener. When the adapter also implements SpanProvider, each tab
 * gets an icon.
 */
package com.callarel.vida.v2.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.callarel.vida.R;
import com.callarel.vida.v2.adapter.SpanProvider;
import com.callarel.vida.widget.HelveTextView;

public class PagerTabView extends LinearLayout implements OnPageChangeListener{
	
	private LinearLayout tabStrip;
	/**
	 * Last selected page, kept across populateTabs so a rebuild keeps the selection while that
	 * page still exists.
	 */
	private int currentPosition;
	private OnPageChangeListener pageListener;
	private ViewPager viewPager;
	
	/**
	 * One shared listener: the tab's index, set in addTab, picks the page, and the pager's
	 * onPageSelected callback then updates the tab selection.
	 */
	private final OnClickListener tabClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			TabView clickedTab = (TabView) v;
			viewPager.setCurrentItem(clickedTab.getIndex());
		}
	};

	public PagerTabView(Context context) {
		this(context, null);
	}
	
	public PagerTabView(Context context, AttributeSet attrs){
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		tabStrip=new LinearLayout(context);
		tabStrip.setOrientation(LinearLayout.HORIZONTAL);

		tabStrip.setBackgroundColor(getResources().getColor(R.color.v2_black_light));
		addView(tabStrip);
	}
	
	public void setViewPager(ViewPager viewPager){
		// Binding the same pager again does nothing, so after the adapter's pages change,
		// populateTabs must be called directly. The pager must have its adapter before binding, or
		// an IllegalStateException is thrown.
		if (this.viewPager != viewPager) {
			if (this.viewPager != null) {
				// Detaching the old pager stops it from driving these tabs.
				this.viewPager.setOnPageChangeListener(null);
			}
			
			final PagerAdapter adapter = viewPager.getAdapter();
			if (adapter == null) {
				throw new IllegalStateException("ViewPager does not have adapter instance.");
			}
			
			this.viewPager = viewPager;
			viewPager.setOnPageChangeListener(this);
			populateTabs();
		}
	}
	
	public void setViewPager(ViewPager viewPager, int initialPage) {
		setViewPager(viewPager);
		setCurrentItem(initialPage);
	}
	
	/**
	 * Throws if no pager is bound yet. Only the tab at position item is marked selected; an
	 * out-of-range item leaves none selected.
	 */
	public void setCurrentItem(int item) {
		if (viewPager == null) {
			throw new IllegalStateException("ViewPager has not been bound.");
		}
		currentPosition = item;
		viewPager.setCurrentItem(item);
		
		final int tabCount = tabStrip.getChildCount();
		for (int i = 0; i < tabCount; i++) {
			View child = tabStrip.getChildAt(i);
			child.setSelected(i == item);
		}
	}
	
	/**
	 * Rebuilds every tab from the adapter. Null titles become empty text, and without a
	 * SpanProvider each span is 0.
	 */
	public void populateTabs() {
		tabStrip.removeAllViews();
		
		final PagerAdapter adapter = viewPager.getAdapter();
		SpanProvider spanProvider = null;
		if (adapter instanceof SpanProvider){
			spanProvider = (SpanProvider)adapter;
		}
		
		final int N = adapter.getCount();
		for (int i = 0; i < N; i++) {
			CharSequence title = adapter.getPageTitle(i);
			if (title == null) {
				title = "";
			}
			int count = 0;
			if (spanProvider != null) {
				count = spanProvider.getSpan(i);
			}
			addTab(i, title,count);
		}
		
		// Clamps the kept position to the last page, e.g. position 5 with 3 pages becomes 2; with
		// no pages it is left unchanged.
		if (N > 0 && currentPosition >= N) {
			currentPosition = N - 1;
		}
		setCurrentItem(currentPosition);
		
		requestLayout();
	}
	
	private void addTab(int index, CharSequence title, int span) {
		TabView tabView = new TabView(getContext());
		tabView.index = index;
		tabView.setFocusable(true);
		tabView.setOnClickListener(tabClickListener);
		tabView.setText(title);
		tabView.setIcon(span);
		// Zero width with weight 1 gives each tab an equal share of the strip, replacing the
		// layout params set in the TabView constructor.
		tabStrip.addView(tabView,new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT,1));
	}
	
	/**
	 * Needed because this view registers itself as the pager's listener; the outside listener
	 * receives every callback through it.
	 */
	public void setOnPageChangeListener(OnPageChangeListener listener) {
		pageListener = listener;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (pageListener != null) {
			pageListener.onPageScrollStateChanged(state);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		if (pageListener != null) {
			pageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// Marks the selected tab first, then forwards the event.
		setCurrentItem(position);
		if (pageListener != null) {
			pageListener.onPageSelected(position);
		}
	}
	
	private class TabView extends LinearLayout{
		
		private HelveTextView textView;
		private View indicator;
		private ImageView iconView;
		private int index;
		
		public TabView(Context context){
			super(context);
			setOrientation(LinearLayout.VERTICAL);
			LayoutInflater.from(context).inflate(R.layout.v2_tab, this);
			setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,1));
			iconView=(ImageView)findViewById(R.id.v2_tab_icon);
			textView=(HelveTextView)findViewById(R.id.v2_tab_text);
			indicator=findViewById(R.id.v2_tab_indicator);
		}
		
		public int getIndex(){
			return index;
		}
		
		public void setText(CharSequence t){
			textView.setText(t);
		}
		
		/**
		 * The span value from populateTabs is used directly as a drawable resource id.
		 */
		public void setIcon(int resId){
			iconView.setImageResource(resId);
		}
		
		@Override
		public void setSelected(boolean selected) {
			super.setSelected(selected);
			if (selected) {
				indicator.setVisibility(View.VISIBLE);
			}
			else {
				// INVISIBLE rather than GONE keeps the indicator's space, so selected and
				// unselected tabs stay the same height.
				indicator.setVisibility(View.INVISIBLE);
			}
		}
	}

}
