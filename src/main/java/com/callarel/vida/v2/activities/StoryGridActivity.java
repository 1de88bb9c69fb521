/*
 * Lets the user reorder the photos of the story held by SlideShowManager in a draggable grid and
 * sends the new order to the MomentSort API. onCreate copies the story's photos into items and
 * builds one ImageView per photo in the same order. The rearrange listener moves entries in items
 * so that the list keeps matching the grid. The done button joins the photo ids in list order and
 * posts them with the story id. On success it returns the reordered list under "sort_list" with
 * RESULT_OK and finishes.
 */
package com.callarel.vida.v2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.callarel.vida.R;
import com.callarel.vida.v2.api.ApiConfig.ApiType;
import com.callarel.vida.v2.api.ApiRequestTask.CachePolicy;
import com.callarel.vida.v2.api.RequestExecutor;
import com.callarel.vida.v2.api.RequestParams;
import com.callarel.vida.v2.api.ResponseHandler;
import com.callarel.vida.v2.image.ImageLoader;
import com.callarel.vida.v2.model.Photo;
import com.callarel.vida.v2.widget.DraggableGridView;
import com.callarel.vida.v2.widget.LoadingDialog;
import com.callarel.vida.view.slideshow.SlideShowManager;

import java.util.ArrayList;

/**
 * the view to reorder the moments in a story.
 */
public class StoryGridActivity extends BaseActivity {
	private Button backButton;
	private TextView doneButton;

	private LoadingDialog loadingDialog;

	private DraggableGridView gridView;
	/**
	 * A separate list filled from the story's photos, so reordering changes only this list; the
	 * caller sees the new order only through the "sort_list" result.
	 */
	private ArrayList<Photo> items = new ArrayList<Photo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v2_story_detail_grid);
		initViews();

		items.addAll(SlideShowManager.getInstance().getStory().photos);

		// Runs after items is filled, so grid child i shows items.get(i), which the rearrange
		// listener depends on.
		populateGrid();

		gridView.setOnRearrangeListener(new DraggableGridView.OnRearrangeListener() {

			@Override
			public void onRearrange(int oldIndex, int newIndex) {
				// Remove then insert: with items [A,B,C,D] and a move from 0 to 2, removal gives
				// [B,C,D] and insertion at 2 gives [B,C,A,D], so newIndex is taken as the final
				// position.
				Photo item = items.remove(oldIndex);
				items.add(newIndex, item);
			}

		});
	}

	/**
	 * inits the views and event listener
	 */
	private void initViews() {
		backButton = (Button) findViewById(R.id.v2_story_detail_grid_back_btn);
		doneButton = (TextView) findViewById(R.id.v2_story_detail_grid_done);
		gridView = (DraggableGridView) findViewById(R.id.v2_story_detail_grid_view);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				saveOrder();
			}
		});

	}

	/**
	 * fills the grid with the moments of the story
	 */
	private void populateGrid() {
		for (Photo item : items) {
			ImageView image = new ImageView(this);
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Each view is added in list order before its image loads, keeping child index equal
			// to list index.
			gridView.addView(image);

			ImageLoader.getInstance().display(item.picture.largeUrl, image);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * set the loading indicator
	 */
	private void setLoading(boolean isShow) {
		// Created lazily on the first call and reused for later show and dismiss calls.
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(this, getString(R.string.v2_story_edit_ing));
		}

		if (isShow) {
			loadingDialog.show();
		} else {
			loadingDialog.dismiss();
		}
	}

	/**
	 * call the api to save the order
	 */
	private void saveOrder() {
		// Ids are joined with commas in the current list order, e.g. photos 7, 3 and 9 give
		// "7,3,9"; an empty story gives an empty string.
		StringBuffer activityIds = new StringBuffer();
		final int lSize = items.size();
		for (int i = 0; i < lSize; i++) {
			if (i != 0)
				activityIds.append(",");

			activityIds.append(items.get(i).photoId);
		}

		setLoading(true);
		RequestParams params = new RequestParams();
		params.add("id", SlideShowManager.getInstance().getStory().storyId);
		params.add("activity_ids", activityIds.toString());
		RequestExecutor.getInstance().requestApi(ApiType.MomentSort, params, new ResponseHandler() {

			@Override
			public void onSuccess(int statusCode, String content) {
				setLoading(false);
				Intent intent = new Intent();
				// The caller receives the list in its new order along with RESULT_OK.
				intent.putExtra("sort_list", items);

				setResult(RESULT_OK, intent);

				finish();
			}

			@Override
			public void onError(int errorCode) {
				// The dialog is dismissed before the default error handling runs; the activity
				// stays open so the user can retry.
				setLoading(false);
				super.onError(errorCode);
			}

		}, CachePolicy.Normal, StoryGridActivity.this);
	}
}
