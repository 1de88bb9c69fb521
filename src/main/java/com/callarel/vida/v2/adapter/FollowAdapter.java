/*
 * Shows a two-part follow list, with users awaiting confirmation first and users already followed
 * after them, and a title marker on the first row of each part. Callers fill pendingList and
 * followedList through addPending, addFollowed or addItem. The visible rows only change when
 * notifyDataSetChanged rebuilds the base items list and the title positions from those two lists.
 * removeFollowed and resolvePending edit the lists and then start that rebuild themselves.
 */
package com.callarel.vida.v2.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.callarel.vida.R;
import com.callarel.vida.activity.adapter.BaseItemAdapter;
import com.callarel.vida.view.widget.HomeFollowItemView;
import com.callarel.vida.v2.model.TypedUserRef;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class FollowAdapter extends BaseItemAdapter {

	private Fragment fragment;

	@Override
	public void addItem(Object item) {
		// Generic items from the base class all go to the followed part. Pending users must come
		// through addPending.
		this.addFollowed((TypedUserRef) item);
	}

	/**
	 * 待确认的关注
	 */
	private List<TypedUserRef> pendingList;

	/**
	 * 已关注
	 */
	private List<TypedUserRef> followedList;

	/**
	 * Maps a row position to the title shown on that row. Rows without an entry are bound with a
	 * null title.
	 */
	private HashMap<Integer, String> titles;

	public FollowAdapter(Context context, Fragment fragment) {
		super(context);
		this.fragment = fragment;
		this.pendingList = new LinkedList<TypedUserRef>();
		this.followedList = new LinkedList<TypedUserRef>();
		this.titles = new HashMap<Integer, String>();
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		HomeFollowItemView item;
		if (view == null) {
			item = new HomeFollowItemView(getContext());
			item.setParentFragment(fragment);
		} else {
			item = (HomeFollowItemView) view;
		}
		String title = null;
		if(titles.containsKey(pos)){
			title = titles.get(pos);
		}
		item.bind((TypedUserRef) items.get(pos), title);
		return item;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	public void putTitle(int pos, int title) {
		titles.put(pos, getContext().getString(title));
	}

	public void addPending(TypedUserRef user) {
		// Duplicate user ids are ignored, and the new user only appears after the next
		// notifyDataSetChanged.
		for (TypedUserRef existing : pendingList) {
			if (existing.userId == user.userId)
				return;
		}
		pendingList.add(user);
	}

	public void addFollowed(TypedUserRef user) {
		for (TypedUserRef existing : followedList) {
			if (existing.userId == user.userId)
				return;
		}
		followedList.add(user);
	}

	@Override
	public void notifyDataSetChanged() {
		// Example: two pending and three followed users give five rows, with the pending title at
		// row 0 and the followed title at row 2. With no pending users no titles are set, so the
		// followed rows have no header.
		items.clear();
		// Any title set earlier through putTitle is dropped here.
		titles.clear();
		if (!pendingList.isEmpty()) {
			items.addAll(pendingList);
			titles.put(0, getContext().getString(R.string.follow_title_pending));
			titles.put(pendingList.size(), getContext().getString(R.string.follow_title_followed));
		}
		items.addAll(followedList);
		super.notifyDataSetChanged();
	}

	/**
	 * The rows are rebuilt from the two lists, so a reload empties those as well.
	 */
	@Override
	public void clear() {
		pendingList.clear();
		followedList.clear();
		super.clear();
	}

	@Override
	public void removeFollowed(int userId) {
		int pos = -1;
		TypedUserRef user;
		for (int i = 0; i < followedList.size(); ++i) {
			user = followedList.get(i);
			if (user.userId == userId) {
				pos = i;
				break;
			}
		}

		if (pos >= 0) {
			followedList.remove(pos);
			notifyDataSetChanged();
		}
	}

	public void resolvePending(int userId, boolean accepted) {
		int pos = -1;
		TypedUserRef user = null;
		for (int i = 0; i < pendingList.size(); ++i) {
			user = pendingList.get(i);
			if (user.userId == userId) {
				pos = i;
				break;
			}
		}

		if (pos >= 0) {
			// An accepted user moves to the end of the followed part with type set to 1, and a
			// rejected one is only removed. An unknown id changes nothing.
			if (accepted) {
				user.type = 1;
				followedList.add(user);
			}
			pendingList.remove(pos);
			notifyDataSetChanged();
		}
	}

}
