/*
 * Lists notices, one NotifyView per row, with each notice's own id used as the row id.
 */
package com.callarel.vida.v2.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.callarel.vida.v2.model.Notice;
import com.callarel.vida.v2.view.NotifyView;

public class NotificationAdapter extends ItemListAdapter<Notice> {

	public NotificationAdapter(Context context) {
		super(context);
	}

	@Override
	public long getItemId(int position) {
		// The notice id is used instead of the position, so a row keeps its id when the notices
		// shift.
		Notice n = items.get(position);
		return n.noticeId;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		NotifyView preView;
		if (view != null)
			preView = (NotifyView) view;
		else
			preView = new NotifyView(context);

		Notice n = (Notice) getItem(position);
		preView.bind(n);
		return preView;
	}
	
	public void markAllRead() {
		// Only the loaded Notice objects change here. The redraw lets each row show them as read.
		for (Notice n : items) {
			n.read = true;
		}

		notifyDataSetChanged();
	}
}
