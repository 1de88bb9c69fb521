package com.callarel.vida.v2.view.headerlistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Adapter of sections, each a header followed by its rows, flattened into one list for a
 * PinnedHeaderListView.
 * <p>
 * Subclasses describe their sections with one of two method families: numberOfSections,
 * numberOfRows, getRowView, getSectionHeaderView, getRowItem, getRowItemId; or getSectionCount,
 * getItemCount, getItemView, getSectionView, getItem, getItemId (both with section and position).
 * Each family's methods default to the other's, so a subclass overrides exactly one of them.
 */
public abstract class SectionAdapter extends BaseAdapter {

	public int numberOfSections() {
		return getSectionCount();
	}

	public int numberOfRows(int section) {
		return getItemCount(section);
	}

	public View getRowView(int section, int position, View convertView, ViewGroup parent) {
		return getItemView(section, position, convertView, parent);
	}

	public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
		return getSectionView(section, convertView, parent);
	}

	public Object getRowItem(int section, int position) {
		return getItem(section, position);
	}

	public long getRowItemId(int section, int position) {
		return getItemId(section, position);
	}

	public int getRowViewTypeCount() {
		return 1;
	}

	/**
	 * Must stay below getRowViewTypeCount().
	 */
	public int getRowItemViewType(int section, int position) {
		return 0;
	}

	public int getSectionCount() {
		return numberOfSections();
	}

	public int getItemCount(int section) {
		return numberOfRows(section);
	}

	public View getItemView(int section, int position, View convertView, ViewGroup parent) {
		return getRowView(section, position, convertView, parent);
	}

	public View getSectionView(int section, View convertView, ViewGroup parent) {
		return getSectionHeaderView(section, convertView, parent);
	}

	public Object getItem(int section, int position) {
		return getRowItem(section, position);
	}

	public long getItemId(int section, int position) {
		return getRowItemId(section, position);
	}

	/**
	 * The section a list position falls in; positions past the end give the last section.
	 */
	public int getSection(int position) {
		int sections = numberOfSections();
		for (int section = 0; section < sections; section++) {
			int size = 1 + numberOfRows(section);
			if (position < size) {
				return section;
			}
			position -= size;
		}
		return sections - 1;
	}

	/**
	 * The row within its section of a list position, or -1 for the section's header. For example,
	 * with sections of 2 and 3 rows, position 4 is row 0 of section 1.
	 */
	public int getPositionInSection(int position) {
		int sections = numberOfSections();
		for (int section = 0; section < sections; section++) {
			int size = 1 + numberOfRows(section);
			if (position < size) {
				return position - 1;
			}
			position -= size;
		}
		return -1;
	}

	public boolean isSectionHeader(int position) {
		return getPositionInSection(position) == -1;
	}

	@Override
	public int getCount() {
		int count = 0;
		int sections = numberOfSections();
		for (int section = 0; section < sections; section++) {
			count += 1 + numberOfRows(section);
		}
		return count;
	}

	/**
	 * The row's item, or null for a header.
	 */
	@Override
	public Object getItem(int position) {
		int row = getPositionInSection(position);
		return row < 0 ? null : getRowItem(getSection(position), row);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Headers take the type after the row types.
	 */
	@Override
	public int getViewTypeCount() {
		return getRowViewTypeCount() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		int row = getPositionInSection(position);
		return row < 0 ? getRowViewTypeCount() : getRowItemViewType(getSection(position), row);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int section = getSection(position);
		int row = getPositionInSection(position);
		if (row < 0) {
			return getSectionHeaderView(section, convertView, parent);
		}
		return getRowView(section, row, convertView, parent);
	}
}
