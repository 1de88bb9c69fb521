/*
 * Shows a task identified by the "q" intent extra: a header with covers, a description and days
 * remaining, above a pull-to-refresh feed of its moments. onCreate and every pull-to-refresh call
 * loadTask, which queries the Task API without caching. taskCallback rebuilds the covers, header
 * and feed from each response. Without a "q" extra nothing is requested and the refresh indicator
 * is simply stopped.
 */
package com.callarel.vida.v2.activities;

import android.os.Bundle;
import android.view.View;

import com.callarel.util.DateUtils;
import com.callarel.vida.R;
import com.callarel.vida.v2.adapter.AlbumFeedAdapter;
import com.callarel.vida.v2.api.ApiConfig.ApiType;
import com.callarel.vida.v2.api.ApiRequestTask.CachePolicy;
import com.callarel.vida.v2.api.RequestExecutor;
import com.callarel.vida.v2.api.RequestParams;
import com.callarel.vida.v2.api.ResponseHandler;
import com.callarel.vida.v2.model.ActionMenu;
import com.callarel.vida.v2.model.FeedItem;
import com.callarel.vida.v2.model.JsonHelper;
import com.callarel.vida.v2.view.PTRListView;
import com.callarel.vida.v2.view.TaskHeaderView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class TaskActivity extends BaseActivity implements View.OnClickListener {

	private PTRListView listView;
	private TaskHeaderView headerView;
	private AlbumFeedAdapter adapter;
	private String query;
	/**
	 * One list reused across responses, cleared and refilled before it is passed to the header.
	 */
	private List<ActionMenu> covers;
	private View leftNav;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v2_task);

		leftNav = findViewById(R.id.v2_task_navibar_left);
		leftNav.setOnClickListener(this);

		listView = (PTRListView) findViewById(R.id.v2_task_listview);
		headerView = new TaskHeaderView(this);
		listView.addHeaderView(headerView);
		adapter = new AlbumFeedAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(new PTRListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadTask();
			}
		});

		query = getIntent().getStringExtra("q");
		covers = new ArrayList<ActionMenu>();
		// Starts the indicator; taskCallback.onComplete, or loadTask when there is no query, stops
		// it.
		listView.setRefreshing();
		loadTask();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.v2_task_navibar_left:
			finish();
			break;
		}
	}

	private ResponseHandler taskCallback = new ResponseHandler() {

		@Override
		public void onSuccess(int statusCode, String content) {
			JSONObject json = JsonHelper.parseObject(content);
			JSONObject data = JsonHelper.getObject(json, "data");
			JSONObject mainMoment = JsonHelper.getObject(data, "main_moment");

			covers.clear();

			// Covers are read from the top-level object, not from "data" as the other fields are.
			List<JSONObject> coversJson = JsonHelper.getObjectList(json, "covers");
			for (JSONObject c : coversJson) {
				covers.add(new ActionMenu(c));
			}
			headerView.setCover(covers);

			String detail = JsonHelper.getString(data, "description");
			// ends_at from main_moment is parsed as a slash-separated date, and daysUntil turns it
			// into the day count shown in the header.
			Date endDate = DateUtils.parseSlashDate(JsonHelper.getString(mainMoment, "ends_at"));
			int daysleft = DateUtils.daysUntil(endDate);
			headerView.setDetailAndLeftDays(detail, daysleft);

			// Cleared so that each refresh replaces the feed instead of appending to it.
			adapter.clear();
			List<JSONObject> moments = JsonHelper.getObjectList(data, "moments");
			for (JSONObject m : moments) {
				adapter.add(FeedItem.parseItems(m));
			}
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onComplete() {
			listView.setRefreshComplete();
		}

	};

	/**
	 * get the task from API
	 */
	private void loadTask() {
		// Without a query no request is sent, so the indicator is stopped here to keep it from
		// spinning.
		if (query != null) {
			RequestParams params = new RequestParams();
			params.add("q", query);
			RequestExecutor.getInstance().requestApi(ApiType.Task, params, taskCallback, CachePolicy.NoCache, this);
		} else {
			listView.setRefreshComplete();
		}
	}
}
