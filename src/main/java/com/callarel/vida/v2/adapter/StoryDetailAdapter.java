/*
 * Lists the detail items of a story, one StoryDetailListItem per row. Each row is handed the
 * Handler given at construction. setItems replaces the whole list and redraws.
 */
package com.callarel.vida.v2.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.callarel.vida.v2.activities.StoryDetailActivity;
import com.callarel.vida.v2.widget.StoryDetailListItem;

import java.util.ArrayList;

public class StoryDetailAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<StoryDetailActivity.ListItem> items;
	private Handler handler;

	public StoryDetailAdapter(Context context, Handler handler) {
		this.context = context;
		items = new ArrayList<StoryDetailActivity.ListItem>();
		this.handler = handler;
	}

	public void setItems(ArrayList<StoryDetailActivity.ListItem> items) {
		// The given items are copied into the adapter's own list, so later changes to the caller's
		// list don't show until setItems is called again.
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		StoryDetailListItem item;
		if (view != null)
			item = (StoryDetailListItem) view;
		else
			item = new StoryDetailListItem(context);

		StoryDetailActivity.ListItem i = (StoryDetailActivity.ListItem) getItem(position);
		// The handler and position are set on every bind. Any click listener left on a reused row
		// is cleared.
		item.setHandler(handler);
		item.bind(i, position);
		item.setOnClickListener(null);
		return item;
	}
}
