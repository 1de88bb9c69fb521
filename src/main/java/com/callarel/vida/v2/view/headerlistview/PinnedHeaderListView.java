package com.callarel.vida.v2.view.headerlistview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView for a SectionAdapter. The header of the section at the top stays pinned above the rows
 * while they scroll, and is pushed up by the next section's header. Clicks are reported by section
 * and row.
 */
public class PinnedHeaderListView extends ListView {

	public interface OnItemClickListener {
		void onItemClick(AdapterView<?> adapterView, View view, int section, int position, long id);

		void onHeaderClick(AdapterView<?> adapterView, View view, int section, long id);
	}

	private SectionAdapter sectionAdapter;
	private View pinnedHeader;

	public PinnedHeaderListView(Context context) {
		super(context);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		sectionAdapter = adapter instanceof SectionAdapter ? (SectionAdapter) adapter : null;
		pinnedHeader = null;
		super.setAdapter(adapter);
	}

	/**
	 * Positions are counted past the list's own header views, so they match the adapter's.
	 */
	public void setOnItemClickListener(final OnItemClickListener listener) {
		super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int rawPosition, long id) {
				int position = rawPosition - getHeaderViewsCount();
				if (sectionAdapter == null || position < 0 || position >= sectionAdapter.getCount()) {
					return;
				}
				int section = sectionAdapter.getSection(position);
				int row = sectionAdapter.getPositionInSection(position);
				if (row < 0) {
					listener.onHeaderClick(parent, view, section, id);
				} else {
					listener.onItemClick(parent, view, section, row, id);
				}
			}
		});
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int first = getFirstVisiblePosition() - getHeaderViewsCount();
		if (sectionAdapter == null || first < 0 || first >= sectionAdapter.getCount() || getChildCount() == 0) {
			return;
		}
		int section = sectionAdapter.getSection(first);
		// Rebound on every draw, so it follows the adapter's data; the view itself is reused.
		pinnedHeader = sectionAdapter.getSectionHeaderView(section, pinnedHeader, this);
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		pinnedHeader.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int height = pinnedHeader.getMeasuredHeight();
		pinnedHeader.layout(0, 0, width, height);

		// The next section's header, once it comes within the pinned one's height, pushes it up.
		int offset = 0;
		if (first + 1 < sectionAdapter.getCount() && sectionAdapter.isSectionHeader(first + 1) && getChildCount() > 1) {
			int nextTop = getChildAt(1).getTop();
			if (nextTop < height) {
				offset = nextTop - height;
			}
		}
		canvas.save();
		canvas.translate(getPaddingLeft(), getPaddingTop() + offset);
		pinnedHeader.draw(canvas);
		canvas.restore();
	}
}
