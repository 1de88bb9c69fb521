/*
 * Groups gallery photos into one row per calendar day and keeps the set of selected photo ids.
 * groupByDay replaces all rows from a photo list. Each row's GalleryView is handed the adapter's
 * own view pool and selection set rather than separate ones.
 */
package com.callarel.vida.v2.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.callarel.vida.v2.activities.GalleryActivity;
import com.callarel.vida.v2.view.GalleryView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class GalleryAdapter extends ItemListAdapter<List<GalleryActivity.PhotoElement>> {

	private HashSet<Integer> selectedIds;
	private LinkedList<View> recycledViews;

	public GalleryAdapter(Context context) {
		super(context);
		selectedIds = new HashSet<Integer>();
		recycledViews = new LinkedList<View>();
	}

	public void addSelectedIds(List<Integer> ids) {
		if (ids != null)
			for (int id : ids) {
				selectedIds.add(id);
			}
	}

	/**
	 * The order follows HashSet iteration, not the order in which ids were added.
	 */
	public List<Integer> getSelectedIds() {
		List<Integer> ids = new ArrayList<Integer>();
		Iterator<Integer> it = selectedIds.iterator();
		while (it.hasNext()) {
			ids.add(it.next());
		}
		return ids;
	}

	/**
	 * 将list分组，按天汇聚
	 */
	public void groupByDay(List<GalleryActivity.PhotoElement> list) {
		items.clear();
		Calendar preDate = null;
		for (int i = 0; i < list.size(); i++) {
			GalleryActivity.PhotoElement pe = list.get(i);
			Calendar date = Calendar.getInstance();
			date.setTime(pe.dateTaken);

			// Only the previous photo is compared, so photos must arrive sorted by date. Example:
			// photos at 10:00 and 08:00 on one day, then 22:00 the day before, give a group of two
			// and a group of one. The year is checked too because DAY_OF_YEAR values repeat each
			// year.
			if (preDate != null
					&& date.get(Calendar.YEAR) == preDate.get(Calendar.YEAR)
					&& date.get(Calendar.DAY_OF_YEAR) == preDate
							.get(Calendar.DAY_OF_YEAR)) {
				items.get(items.size() - 1).add(pe);
			} else {
				List<GalleryActivity.PhotoElement> group = new ArrayList<GalleryActivity.PhotoElement>();
				group.add(pe);
				items.add(group);
			}
			preDate = date;
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		GalleryView gallery = (GalleryView) view;
		if (gallery == null) {
			gallery = new GalleryView(context);
			// The pools are handed over only when a view is created. A reused view already holds
			// them.
			gallery.setPools(recycledViews, selectedIds);
		}
		gallery.setPhotos(items.get(position));
		return gallery;
	}

}
