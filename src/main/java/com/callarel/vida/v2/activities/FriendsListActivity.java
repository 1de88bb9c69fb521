/*
 * Lets the user pick a friend from the locally cached friend database and returns that friend as a
 * mention string. The "type" extra selects all friends or one site. Loading opens the database,
 * runs the query, fills the adapter and closes it again. Pull-to-refresh runs a sync task over the
 * three sites and then reloads from the database. Text typed in the search box filters the adapter
 * as it changes.
 */
package com.callarel.vida.v2.activities;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.callarel.util.DeviceUtils;
import com.callarel.util.MessageUtils;
import com.callarel.vida.R;
import com.callarel.vida.v2.adapter.FriendsListAdapter;
import com.callarel.vida.v2.friendcache.FriendDatabase;
import com.callarel.vida.v2.friendcache.FriendSyncTask;
import com.callarel.vida.v2.model.Friend;
import com.callarel.vida.v2.view.PinnedHeaderPTRListView;
import com.callarel.vida.v2.view.headerlistview.PinnedHeaderListView;

public class FriendsListActivity extends BaseActivity implements View.OnClickListener,
		PinnedHeaderPTRListView.OnRefreshListener {

	private EditText searchEdit;
	private View cancelView;
	private PinnedHeaderPTRListView friendsListView;
	private FriendsListAdapter friendsAdapter;

	private FriendDatabase friendsSource;
	private int friendType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v2_friends_list);
		cancelView = findViewById(R.id.v2_friend_cancel);
		searchEdit = (EditText) findViewById(R.id.v2_friend_search);
		friendsListView = (PinnedHeaderPTRListView) findViewById(R.id.v2_friends_list_content);

		cancelView.setOnClickListener(this);

		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The filter is applied on every change, including deletions, so clearing the box
				// shows the full list again.
				friendsAdapter.applyFilter(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		friendsAdapter = new FriendsListAdapter(this);
		friendsListView.setAdapter(friendsAdapter);
		friendsListView.setOnItemClickListener(new PinnedHeaderListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int section, int position, long id) {
				Friend friend = (Friend) friendsAdapter.getItem(section, position);
				// Builds the result as "@" + source + "|" + name + "(" + userId + ")"; for example
				// a friend from source vida with name Ann and id 42 yields "@vida|Ann(42)".
				String result = "@" + friend.source + "|" + friend.name + "(" + friend.userId + ")";
				Intent i = new Intent();
				i.putExtra("content", result);
				setResult(RESULT_OK, i);
				finish();
				overridePendingTransition(R.anim.hold, R.anim.v2_pull_down);
			}

			@Override
			public void onHeaderClick(AdapterView<?> adapterView, View view,
					int section, long id) {
			}
		});
		friendsListView.setDividerHeight(DeviceUtils.dpToPx(1));
		friendsListView.setDivider(new ColorDrawable(getResources().getColor(R.color.v2_divide)));
		friendsListView.setOnRefreshListener(this);

		friendType = getIntent().getIntExtra("type", 0);
		loadFriends();
	}

	@Override
	public void onStop() {
		// loadFriends closes the database and sets the field to null, so this close only happens
		// if the activity stops while a load is still in progress.
		if(friendsSource != null) {
			friendsSource.close();
		}
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.v2_friend_cancel:
				finish();
				overridePendingTransition(R.anim.hold, R.anim.v2_pull_down);
				break;
		}
	}

	private void loadFriends() {
		friendsSource = new FriendDatabase();
		friendsSource.open();
		// 0 is the default when the extra is absent and loads every friend. 1, 2 and 3 filter by
		// site. Any other value leaves the adapter's list as it was, though notifyDataSetChanged
		// still runs.
		switch(friendType) {
			case 0:
				friendsAdapter.setFriends(friendsSource.queryAll());
				break;
			case 1:
				friendsAdapter.setFriends(friendsSource.queryBySite("vida"));
				break;
			case 2:
				friendsAdapter.setFriends(friendsSource.queryBySite("weiboer"));
				break;
			case 3:
				friendsAdapter.setFriends(friendsSource.queryBySite("qq-weibo"));
				break;
		}
		friendsAdapter.notifyDataSetChanged();
		friendsSource.close();
		friendsSource = null;
	}

	@Override
	public void onRefresh() {
		// The three site names passed to the sync task are the same ones loadFriends filters by.
		new FriendsLoadTask().execute("vida", "weiboer", "qq-weibo");
	}

	private class FriendsLoadTask extends FriendSyncTask {
		@Override
		public void onPostExecute(Void result) {
			finishRefresh(result);
		}

		/**
		 * Runs on the UI thread after the sync: it dismisses any progress dialog, reloads the list
		 * from the now-updated database and then ends the pull-to-refresh indicator.
		 */
		public void finishRefresh(Void result)
		{
			MessageUtils.dismissProgress();
			loadFriends();
			friendsListView.setRefreshComplete();
		}
	}
}
