package com.callarel.vida.activity.adapter;

import android.content.Context;

import com.callarel.vida.v2.adapter.ItemListAdapter;

/**
 * ItemListAdapter under the names the older screens use. Like it, none of these mutators call
 * notifyDataSetChanged.
 */
public class BaseItemAdapter<T> extends ItemListAdapter<T> {

	public BaseItemAdapter(Context context) {
		super(context);
	}

	public Context getContext() {
		return context;
	}

	public void addItem(T item) {
		add(item);
	}

	public void clearItems() {
		clear();
	}

	/**
	 * Hook for adapters that list users; the items here carry no user id, so nothing is removed.
	 */
	public void removeFollowed(int userId) {
	}
}
