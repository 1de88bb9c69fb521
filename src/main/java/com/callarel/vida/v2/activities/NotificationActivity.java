package com.callarel.vida.v2.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.callarel.vida.R;
import com.callarel.vida.v2.adapter.NotificationAdapter;
import com.callarel.vida.v2.api.ApiConfig;
import com.callarel.vida.v2.api.RequestExecutor;
import com.callarel.vida.v2.api.RequestParams;
import com.callarel.vida.v2.api.ResponseHandler;
import com.callarel.vida.v2.config.SessionStore;
import com.callarel.vida.v2.model.JsonHelper;
import com.callarel.vida.v2.model.Notice;
import com.callarel.vida.v2.view.PTRListView;
import com.callarel.vida.view.LoadMoreView;

import java.util.List;

import org.apache.http.HttpStatus;
import org.json.JSONObject;

/**
 * Notification list. Pull-to-refresh fetches newer items and puts them on top; the footer fetches
 * older items and puts them at the bottom. The title shows the unread count.
 */
public class NotificationActivity extends BaseActivity implements View.OnClickListener {

	private ImageView leftButton;
	private TextView rightButton;
	private TextView titleView;

	private PTRListView listView;
	private LoadMoreView loadMoreView;
	private NotificationAdapter adapter;
	/**
	 * afterId is the id of the top item and beforeId the id of the bottom one. -1 means nothing is
	 * loaded yet, and the matching parameter is then left out.
	 */
	private int afterId = -1;
	private int beforeId = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification);

		leftButton = (ImageView) findViewById(R.id.notification_navi_left);
		rightButton = (TextView) findViewById(R.id.notification_navi_right);
		titleView = (TextView) findViewById(R.id.notification_navi_title);

		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);

		listView = (PTRListView) findViewById(R.id.activity_notification_listview);
		loadMoreView = new LoadMoreView(this);
		loadMoreView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				loadMoreView.setLoading(true);
				loadNotifications(false);
			}
		});
		listView.addFooterView(loadMoreView);
		// The footer stays hidden until a refresh brings a full page.
		loadMoreView.setFooterVisible(View.GONE);
		adapter = new NotificationAdapter(this);
		listView.setAdapter(adapter);

		listView.setOnRefreshListener(new PTRListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				listView.setRefreshing();
				loadNotifications(true);
			}
		});

		// Shows the stored count right away, before the server reply replaces it.
		showUnreadCount(SessionStore.getMessageCount());

		listView.setRefreshing();
		loadNotifications(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		adapter.notifyDataSetChanged();
		// Re-reads the stored count, which may have changed while this screen was in the
		// background.
		showUnreadCount(SessionStore.getMessageCount());
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.notification_navi_left:
			finish();
			break;
		case R.id.notification_navi_right:
			RequestParams params = new RequestParams();
			params.add("all", "true");
			// No callback is passed. The local read state and the count are cleared at once,
			// whatever the request's outcome.
			RequestExecutor.getInstance().requestApi(ApiConfig.ApiType.NotificationRead, params, null, null);
			adapter.markAllRead();
			SessionStore.saveMessageCount(0);
			showUnreadCount(0);
			break;
		default:
			break;
		}
	}

	private void loadNotifications(boolean refresh) {
		RequestParams params = new RequestParams();
		// A refresh asks for items after afterId. Load-more asks for items before beforeId.
		if(refresh) {
			if(afterId != -1) {
				params.add("after_id", afterId);
			}
			RequestExecutor.getInstance().requestApi(ApiConfig.ApiType.Notifications, params, refreshCallback, this);
		} else {
			if(beforeId != -1) {
				params.add("before_id", beforeId);
			}
			RequestExecutor.getInstance().requestApi(ApiConfig.ApiType.Notifications, params, loadMoreCallback, this);
		}
	}

	private ResponseHandler refreshCallback = new ResponseHandler() {

		@Override
		public void onSuccess(int statusCode, String s) {
			JSONObject json = JsonHelper.parseObject(s);
			JSONObject data = JsonHelper.getObject(json, "data");
			int unreadMessageCount = JsonHelper.getInt(data, "unread_count");
			SessionStore.saveMessageCount(unreadMessageCount);
			showUnreadCount(unreadMessageCount);
			List<JSONObject> notifications = JsonHelper.getObjectList(data, "notifications");

			if (!notifications.isEmpty()) {
				// Prepend in reverse so the list keeps the server's order
				for (int i = notifications.size() - 1; i >= 0; --i) {
					adapter.addFirst(new Notice(notifications.get(i)));
				}
				// Example: the list holds [5,4] and the response is [7,6]. Adding 6 and then 7 to
				// the front gives [7,6,5,4], so afterId becomes 7 and beforeId 4.
				afterId = (int) adapter.getItemId(0);
				beforeId = (int) adapter.getItemId(adapter.getCount() - 1);
			}
			// Fewer than a page's 20 items: nothing older to load.
			loadMoreView.setFooterVisible(adapter.getCount() < 20 ? View.GONE : View.VISIBLE);
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onComplete() {
			listView.setRefreshComplete();
		}
	};

	private ResponseHandler loadMoreCallback = new ResponseHandler() {

		@Override
		public void onSuccess(int statusCode, String s) {
			// 204 No Content means there are no older items, so the footer is hidden.
			if(statusCode == HttpStatus.SC_NO_CONTENT) {
				loadMoreView.setFooterVisible(View.GONE);
			} else {
				JSONObject json = JsonHelper.parseObject(s);
				JSONObject data = JsonHelper.getObject(json, "data");
				int unreadMessageCount = JsonHelper.getInt(data, "unread_count");
				SessionStore.saveMessageCount(unreadMessageCount);
				showUnreadCount(unreadMessageCount);

				List<JSONObject> notifications = JsonHelper.getObjectList(data, "notifications");
				if (!notifications.isEmpty()) {
					for (JSONObject notification : notifications) {
						adapter.add(new Notice(notification));
					}
					afterId = (int) adapter.getItemId(0);
					beforeId = (int) adapter.getItemId(adapter.getCount() - 1);
				} else {
					// An empty page also ends paging.
					loadMoreView.setFooterVisible(View.GONE);
				}
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onComplete() {
			listView.setRefreshComplete();
			// Clears the loading state set when the footer was tapped.
			loadMoreView.setLoading(false);
		}
	};

	private void showUnreadCount(int count) {
		// The title format string takes the count as its only argument.
		titleView.setText(String.format(NotificationActivity.this
				.getString(R.string.notification_title), count));
	}
}
