/*
 * Lets the user pick an existing moment from a list fetched from the server, or name a new one.
 * The choice is returned to the caller with RESULT_OK in the create_moment_id, create_moment_name
 * and create_moment_desc extras. The list loads at start and on pull-to-refresh. moments and
 * nameAdapter are filled in step, so one position indexes both. A new moment gets a random UUID,
 * and the left button returns RESULT_CANCELED.
 */
package com.callarel.vida.v2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.callarel.util.DeviceUtils;
import com.callarel.vida.R;
import com.callarel.vida.v2.adapter.SimpleTextAdapter;
import com.callarel.vida.v2.api.ApiConfig.ApiType;
import com.callarel.vida.v2.api.ApiRequestTask.CachePolicy;
import com.callarel.vida.v2.api.RequestExecutor;
import com.callarel.vida.v2.api.ResponseHandler;
import com.callarel.vida.v2.model.JsonHelper;
import com.callarel.vida.v2.model.NamedItem;
import com.callarel.vida.v2.view.PTRListView;
import com.callarel.vida.v2.widget.BackgroundLoadingView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class UploadNameActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener
{
	private PTRListView nameListView;
	private BackgroundLoadingView loadingView;
	private SimpleTextAdapter nameAdapter;
	/**
	 * Holds one entry for each adapter row, in the same order, so onItemClick can map a list
	 * position to its moment.
	 */
	private List<NamedItem> moments;

	private UploadNameEditFragment.NameConfirmListener createDialogListener = new UploadNameEditFragment.NameConfirmListener()
	{

		@Override
		public void onNameConfirmed(String name, String desc)
		{
			Intent intent = new Intent();
			// A new moment has no server entry yet, so its id is a random UUID made here.
			intent.putExtra("create_moment_id", DeviceUtils.randomUuid());
			intent.putExtra("create_moment_name", name);
			intent.putExtra("create_moment_desc", desc);
			setResult(RESULT_OK, intent);
			finish();
		}
	};

	private ResponseHandler momentsCallback = new ResponseHandler()
	{

		@Override
		public void onSuccess(int statusCode, String content)
		{
			JSONObject root = JsonHelper.parseObject(content);
			JSONObject data = JsonHelper.getObject(root, "data");
			List<JSONObject> list = JsonHelper.getObjectList(data, "moments");
			// Both lists are cleared before refilling, so a refresh replaces the old rows rather
			// than adding to them.
			nameAdapter.clear();
			moments.clear();
			for (JSONObject elem : list)
			{
				NamedItem entry = new NamedItem(elem);
				// Unnamed moments are left out of both lists, which keeps their indexes aligned.
				if (!TextUtils.isEmpty(entry.name))
				{
					moments.add(entry);
					nameAdapter.addItem(entry.name);
				}
			}
		}

		@Override
		public void onComplete()
		{
			nameListView.setRefreshComplete();
			loadingView.setVisibility(View.GONE);
			nameListView.setVisibility(View.VISIBLE);
			// The adapter is notified here, not in onSuccess, together with hiding the loading
			// view.
			nameAdapter.notifyDataSetChanged();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v2_upload_name);

		moments = new ArrayList<NamedItem>();
		findViewById(R.id.v2_create_name_navi_left).setOnClickListener(this);
		findViewById(R.id.v2_create_name_navi_right).setOnClickListener(this);
		nameListView = (PTRListView) findViewById(R.id.v2_upload_create_name_list);
		loadingView = (BackgroundLoadingView) findViewById(R.id.v2_upload_name_loading);
		nameListView.getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		nameAdapter = new SimpleTextAdapter(this);
		nameListView.setAdapter(nameAdapter);
		nameListView.getListView().setOnItemClickListener(this);
		nameListView.setOnRefreshListener(new PTRListView.OnRefreshListener()
		{

			@Override
			public void onRefresh()
			{
				loadMomentBriefs();
			}
		});
		// The refresh indicator is shown for the first load, which is started directly rather than
		// by a pull.
		nameListView.setRefreshing();
		loadMomentBriefs();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.v2_create_name_navi_left:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.v2_create_name_navi_right:
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
			if (prev != null)
			{
				ft.remove(prev);
			}
			// Any earlier "dialog" fragment is removed in the same transaction that shows the new
			// one.
			UploadNameEditFragment frag = UploadNameEditFragment.newInstance(true, null);
			frag.setListener(createDialogListener);
			frag.show(ft, "dialog");
			break;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The cached MomentBrief response is invalidated before the chosen moment is returned.
		RequestExecutor.getInstance().invalidateApiCache(ApiType.MomentBrief);
		NamedItem moment = moments.get(position);
		Intent intent = new Intent();
		intent.putExtra("create_moment_id", moment.getEntryId());
		intent.putExtra("create_moment_name", moment.name);
		intent.putExtra("create_moment_desc", moment.description);
		setResult(RESULT_OK, intent);
		finish();
	}

	private void loadMomentBriefs()
	{
		// No parameters are sent, and the cache is bypassed on every load.
		RequestExecutor.getInstance().requestApi(ApiType.MomentBrief, null, momentsCallback, CachePolicy.ForceRefresh, this);
	}
}
