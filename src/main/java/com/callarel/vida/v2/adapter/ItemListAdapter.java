/*
 * Generic base list adapter that keeps its items in an ArrayList, for subclasses to render in
 * getView. None of the mutators call notifyDataSetChanged, so callers must. Item ids are
 * positions, so they change whenever items are inserted or removed.
 */
package com.callarel.vida.v2.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class ItemListAdapter<T> extends BaseAdapter {
	protected Context context;
	protected List<T> items;
	
	public ItemListAdapter(Context ctx) {
		context = ctx;
		items = new ArrayList<T>();
	}
	
	public void add(T item) {
		items.add(item);
	}
	
	public void addFirst(T item) {
		// Inserting at index 0 shifts every existing item, and its position-based id, up by one.
		items.add(0, item);
	}
	
	public void clear() {
		items.clear();
	}
	
	public void removeAt(int position) {
        items.remove(position); 
    }
	
	public boolean isEmpty() {
		return items.isEmpty();
	}
	
	public int getCount() {
		return items.size();
	}

	public Object getItem(int pos) {
		return items.get(pos);
	}

	public long getItemId(int pos) {
		return pos;
	}

	public View getView(int pos, View convertView, ViewGroup parent) {
		return null;
	}
}
