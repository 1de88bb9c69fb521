/*
 * Shows a list of people to follow or invite, one instance per source chosen by the "type"
 * argument: 0 contacts, 1 recommendations, and 2 and 3 the friend lists from loadWeiboerFriends
 * and loadQqWeiboFriends. When either of those returns false, a bind dialog is shown instead.
 * Results arrive through FriendsCallback into an adapter that outlives the view. The header with
 * the follow-all and invite buttons stays hidden until data arrives. The loaded flag lets the host
 * load only the selected tab at first, with loadIfNeeded loading the others later. View fields are
 * nulled in onDestroyView, so the callbacks check them.
 */
package com.callarel.vida.v2.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.callarel.util.MessageUtils;
import com.callarel.vida.R;
import com.callarel.vida.v2.adapter.FollowInviteAdapter;
import com.callarel.vida.v2.api.ApiConfig.ApiType;
import com.callarel.vida.v2.api.RequestExecutor;
import com.callarel.vida.v2.api.RequestParams;
import com.callarel.vida.v2.auth.FriendsUtil;
import com.callarel.vida.v2.auth.FriendsUtil.FriendsCallback;
import com.callarel.vida.v2.view.FollowInviteHeader;
import com.callarel.vida.v2.view.PTRListView;
import com.callarel.vida.v2.view.PTRListView.OnRefreshListener;
import com.callarel.vida.web.SyncWebViewActivity;
import com.callarel.vida.widget.HelveTextView;

import java.util.List;
import java.util.Map;

public class FollowInviteFragment extends Fragment implements OnClickListener,
		OnRefreshListener {
	private PTRListView listView;

	private FollowInviteAdapter followAdapter;
	private HelveTextView followAllButton;
	private HelveTextView inviteButton;
	private FollowInviteHeader header;

	/**
	 * Ranges over 0 to 3, read from the arguments; it selects both the data source and the header
	 * layout.
	 */
	private int type;
	/**
	 * True once a load has started. It is reset when an account-based load cannot start, so a
	 * later call retries.
	 */
	private boolean loaded = false;

	private FriendsCallback dataCallback = new FriendsCallback() {
		@Override
		public void onResult(List<Map<String, Object>> result) {
			// The header stays hidden until the first result arrives. Without a view (destroyed
			// before the answer came) only the adapter takes the result.
			if (header != null) {
				header.setVisibility(View.VISIBLE);
			}
			followAdapter.clear();
			followAdapter.setItems(result);
			followAdapter.notifyDataSetChanged();
			if (listView != null) {
				listView.setRefreshComplete();
			}
		}

		@Override
		public void onStart() {
		}

		@Override
		public void onError() {
			// The list view is touched only while attached and while it exists, and the update is
			// posted to the UI thread.
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (listView != null) {
							listView.setRefreshComplete();
						}
					}
				});
			}
		}
	};

	/**
	 * Stores the type in the arguments, so it survives when the system recreates the fragment.
	 */
	public static FollowInviteFragment newInstance(int type) {
		FollowInviteFragment fragment = new FollowInviteFragment();
		Bundle args = new Bundle();
		args.putInt("type", type);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.type = getArguments().getInt("type");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		listView = new PTRListView(getActivity());
		header = new FollowInviteHeader(getActivity());
		header.setVisibility(View.GONE);
		followAllButton = (HelveTextView) header
				.findViewById(R.id.v2_followinvite_header_followall);
		inviteButton = (HelveTextView) header
				.findViewById(R.id.v2_followinvite_header_invitefriends);
		followAllButton.setOnClickListener(this);
		inviteButton.setOnClickListener(this);

        // Type 0 gets no header at all; type 1 keeps only the follow-all button.
        switch (type) {
        case 0:
        	break;
        case 1:
            listView.addHeaderView(header);
            inviteButton.setVisibility(View.GONE);
        	break;
        case 2:
            listView.addHeaderView(header);
        	break;
        case 3:
            listView.addHeaderView(header);
        	break;
        }
        
		// When the view is recreated, the existing adapter already holds data, so the header is
		// shown right away.
		if (followAdapter == null) {
			followAdapter = new FollowInviteAdapter(getActivity());
		} else {
			header.setVisibility(View.VISIBLE);
		}
		listView.setAdapter(followAdapter);
		listView.setOnRefreshListener(this);
		return listView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (!loaded) {
			// Inside FollowInviteActivity only the selected tab loads here; under any other host
			// the fragment loads at once.
			if (getActivity() instanceof FollowInviteActivity) {
				FollowInviteActivity activity = (FollowInviteActivity) getActivity();
				if (type == activity.getCurrentTab()) {
					loadData();
				}
			} else {
				loadData();
			}
		}
	}

	public void loadIfNeeded() {
		if (!loaded) {
			loadData();
		}
	}

	public void loadData() {
		// Set before the switch so a case that cannot start its load can set it back to false.
		this.loaded = true;
        switch (type) {
        case 0:
        	FriendsUtil.loadContacts(dataCallback);
        	break;
        case 1:
        	FriendsUtil.loadRecommendations(dataCallback);
        	break;
        case 2:
        	// A false return means no load started, so the dialog offers to open the sync settings
        	// page.
        	if (!FriendsUtil.loadWeiboerFriends(dataCallback)) {
        		loaded = false;
        		showBindDialog();
        		listView.setRefreshComplete();
        	}
        	break;
        case 3:
        	if (!FriendsUtil.loadQqWeiboFriends(dataCallback)) {
        		loaded = false;
        		showBindDialog();
        		listView.setRefreshComplete();
        	}
        	break;
        } 
        // The spinner appears only when a request is actually under way.
        if (loaded) {
    		listView.setRefreshing();        	
        }
	}	
	
	private void showBindDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.photo_edit_bind_dialog))
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								Intent intent = new Intent(getActivity(), SyncWebViewActivity.class);
								intent.putExtra("url", "/account/sync_settings");
								// Request code 0; onActivityResult reloads whatever the result.
								startActivityForResult(intent, 0);
							}
						})
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		builder.create().show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Codes are not checked, so returning from sync settings retries the load even after a
		// cancel.
		this.loadData();
	}
	
	@Override
	public void onRefresh() {
		loadData();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		listView = null;
		followAllButton = null;
		inviteButton = null;
		header = null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.v2_followinvite_header_followall:
			// Sends every listed user's id as a repeated user_ids[] value in one Relationships
			// request with no handler, then clears the list and toasts the count. For example,
			// five rows send five ids and report 5.
			int count = followAdapter.getCount();
			
			RequestParams params = new RequestParams();
			for (int i = 0; i < count; i++) {
			    params.add("user_ids[]", (int) followAdapter.getItemId(i));
			}
			
			RequestExecutor.getInstance().requestApi(ApiType.Relationships, params, null, getActivity());
			
			followAdapter.clear();
			MessageUtils.showToast(String.format(getString(R.string.followed_all), count));
			break;
		case R.id.v2_followinvite_header_invitefriends:
	        Intent intent = new Intent(getActivity(), InviteActivity.class);
	        // Passes this tab's type and a preset invite text to InviteActivity.
	        intent.putExtra("type", type);
	        intent.putExtra("content", getActivity().getString(R.string.invite_weibo_friends_content));
	        getActivity().startActivity(intent);
			break;
		}
	}
}
