package com.callarel.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.callarel.camera.filter.ActivityFilter;
import com.callarel.util.DeviceUtils;
import com.callarel.vida.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A special implementation of camera activity view based on the row of filter
 * buttons, but this one is overlaid on the display control view. As a result,
 * you cannot scroll this but instead you just change filters.
 */
public class CameraActivityView extends FrameLayout {
	/**
	 * Non-sticky activity filter buttons, laid out by onLayout in a grid of up to two rows of
	 * four.
	 */
	protected List<CameraFilterButton> filterButtons = new ArrayList<CameraFilterButton>();
	protected CameraFilterButton selectedButton;
	protected FrameLayout buttonContainer;
	private CameraFilterBar filterBar;
	private CameraActivity cameraActivity;

	public CameraActivityView(Context context) {
		super(context);
		initViews();
	}

	public CameraActivityView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public CameraActivityView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	/**
	 * Sets up the button container
	 */
	private void initViews() {
		// This view must be created with a CameraActivity as its context, otherwise the cast
		// throws.
		cameraActivity = (CameraActivity) getContext();
		setBackgroundResource(R.color.transparent);
		buttonContainer = new FrameLayout(getContext());
		addView(buttonContainer, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setFilterBar(CameraFilterBar bar) {
		filterBar = bar;
		bar.setActivityView(this);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int rows = 0;
		// 1 to 4 buttons give one row and 5 to 8 give two. With zero or more than eight buttons,
		// rows stays 0 and no button positions are set.
		if (filterButtons.size() > 0 && filterButtons.size() < 5) {
			rows = 1;
		} else if (filterButtons.size() > 0 && filterButtons.size() < 9) {
			rows = 2;
		}
		if (rows > 0) {
			int buttonWidth = DeviceUtils.dpToPxAdjusted(61);
			int buttonHeight = DeviceUtils.dpToPxAdjusted(15);
			// Each cell is a 61 dp square icon plus a 15 dp label, so 76 dp tall.
			int actualHeight = buttonWidth
					+ buttonHeight;
			int paddingHeight = (bottom - top - actualHeight * rows) / 2;
			// Two rows are always four columns wide. Example: a 1080 px wide view with 183 px
			// buttons and three buttons gives (1080 - 549) / 2 = 265 px of padding on each side.
			int paddingWidth = (right - left - (rows == 2 ? 4 : filterButtons.size()) * buttonWidth) / 2;
			// center the buttons inside the view
			buttonContainer.layout(paddingWidth - 16, paddingHeight - 16, right - left - paddingWidth + 16, bottom - top - paddingHeight + 16);
			buttonContainer.setBackgroundResource(R.drawable.activity_filter_bg);

			// set the layouts for all the filter buttons
			int start_width = 16;
			int start_height = 16;
			CameraFilterButton cfb;
			int count = Math.min(4, filterButtons.size());

			for (int i = 0; i < count; i++) {
				cfb = filterButtons.get(i);
				cfb.layout(start_width, start_height, start_width + buttonWidth, start_height + actualHeight);
				start_width += buttonWidth;
			}
			// fill the second row
			if (rows == 2) {
				start_width = 16;
				// The second row starts one cell height below the first, plus the same 16 px
				// border.
				start_height = actualHeight+16;
				for (int i = 4; i < filterButtons.size(); i++) {
					cfb = filterButtons.get(i);
					cfb.layout(start_width, start_height, start_width + buttonWidth, start_height + actualHeight);
					start_width += buttonWidth;
				}
			}

		}
	}

	/**
	 * The list must be non-null. An empty list leaves the current buttons in place. Otherwise all
	 * buttons are replaced and sticky filters are skipped.
	 */
	public void setFilters(List<ActivityFilter> filters) {
		if (filters.size() > 0) {
			// first delete all old button
			for (CameraFilterButton cfb : filterButtons) {
				buttonContainer.removeView(cfb);
			}
			filterButtons.clear();
			for (ActivityFilter f : filters) {
				if(!f.isSticky()) //ignore sticky filters
					addFilterButton(f);
			}
		}
	}

	private void addFilterButton(ActivityFilter filter) {
		CameraFilterButton btn = new CameraFilterButton(getContext(), filter);
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(DeviceUtils.dpToPxAdjusted(61), LinearLayout.LayoutParams.MATCH_PARENT);
		layout.rightMargin = DeviceUtils.dpToPx(8);
		btn.setTextSize(11);
		btn.setNewNotify(filter.isEnabled());
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// setFilterBar must have been called before any button is clicked. The click moves
				// selection to this button, saves its effect ID as the last filter and applies it.
				CameraFilterButton btn = (CameraFilterButton) v;
				if (selectedButton != null)
					selectedButton.setSelected(false);
				btn.setSelected(true);
				selectedButton = btn;
				filterBar.selectActivityFilter((ActivityFilter) btn.getCameraFilter());
				CameraPrefs.setLastFilter(btn.getCameraFilter().getEffectId());
				cameraActivity.filterController.applyFilter((ActivityFilter) btn.getCameraFilter());
			}
		});
		filterButtons.add(btn);
		buttonContainer.addView(btn, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Selects the activity filter with the given ID if exists
	 * 
	 * @param filterId
	 *            the ID of the filter to select
	 * @return whether the filter is found
	 */
	public boolean selectFilterById(int filterId) {
		// The first button with a matching effect ID wins.
		for (CameraFilterButton cfb : filterButtons) {
			if (cfb.getCameraFilter().getEffectId() == filterId) {
				if (selectedButton != null)
					selectedButton.setSelected(false);
				cfb.setSelected(true);
				selectedButton = cfb;
				ActivityFilter af = (ActivityFilter) cfb.getCameraFilter();
				filterBar.selectActivityFilter(af);
				CameraPrefs.setLastFilter(cfb.getCameraFilter().getEffectId());
				cameraActivity.filterController.applyFilter(af);
				return true;
			}
		}
		return false;
	}

	/**
	 * Selects the activity filter with the given name if exists
	 * 
	 * @param filterName
	 *            the name of the filter to select
	 * @return whether the filter is found
	 */
	public boolean selectFilterByName(String filterName) {
		for (CameraFilterButton cfb : filterButtons) {
			// A null name never matches, since equals(null) is false.
			if (cfb.getCameraFilter().getDisplayName().equals(filterName)) {
				if (selectedButton != null)
					selectedButton.setSelected(false);
				cfb.setSelected(true);
				selectedButton = cfb;
				ActivityFilter af = (ActivityFilter) cfb.getCameraFilter();
				filterBar.selectActivityFilter(af);
				CameraPrefs.setLastFilter(cfb.getCameraFilter().getEffectId());
				cameraActivity.filterController.applyFilter(af);
				return true;
			}
		}
		return false;
	}

}
