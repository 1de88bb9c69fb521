/*
 * Shows follow/invite rows, each backed by a Map supplied through setItems. The list is held by
 * reference, so clear and remove also change the caller's list. Each row is a
 * FollowInviteItemView, which receives its map and this adapter.
 */
package com.callarel.vida.v2.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.callarel.vida.v2.model.Friend;
import com.callarel.vida.v2.widget.FollowInviteItemView;

import java.util.List;
import java.util.Map;

public class FollowInviteAdapter extends BaseAdapter {
	private Context context;
	private List<Map<String, Object>> items;
	
	public FollowInviteAdapter(Context ctx) {
		context = ctx;
	}
	
	public void setItems(List<Map<String, Object>> items) {
		this.items = items;
	}
	
	@Override
	public int getCount() {
		// Before setItems is called, the null list counts as empty.
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The id is the userId of the Friend under "user", parsed as an int, or 0 when there is
		// none. A non-numeric userId throws NumberFormatException.
		return items.get(position).get("user") != null ? Integer.parseInt(((Friend)(items.get(position).get("user"))).userId) : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		FollowInviteItemView item;
		if (convertView == null) {
			item = new FollowInviteItemView(context);
		} else {
			item = (FollowInviteItemView)convertView;
		}
		item.bind(items.get(position), this);
		return item;
	}

	public void clear() {
		if (items != null) {
			items.clear();
		}
		notifyDataSetChanged();
	}

	/**
	 * List.remove uses Map equality, so it removes the first map with equal contents.
	 */
	public void remove(Map<String, Object> object) {
		items.remove(object);
		notifyDataSetChanged();
	}
}
