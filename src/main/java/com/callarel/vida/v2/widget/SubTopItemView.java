/*
 * Header row for one tag with a cover, name, subscriber count and a subscribe toggle. bind copies
 * the Tag's fields into the views. A tap on the cover opens the tag's screen, while a tap on the
 * button flips the Tag's subscribed flag, redraws the button and sends an add or remove request
 * for the tag id. The Tag is held by reference, so any other holder of the same object sees the
 * flipped flag.
 */
package com.callarel.vida.v2.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.callarel.util.DeviceUtils;
import com.callarel.vida.R;
import com.callarel.vida.v2.activities.SubscribeActivity;
import com.callarel.vida.v2.activities.TagActivity;
import com.callarel.vida.v2.api.ApiConfig;
import com.callarel.vida.v2.api.ApiRequestTask;
import com.callarel.vida.v2.api.RequestExecutor;
import com.callarel.vida.v2.api.RequestParams;
import com.callarel.vida.v2.auth.ViewUtil;
import com.callarel.vida.v2.image.ImageLoader;
import com.callarel.vida.v2.model.Tag;

public class SubTopItemView extends FrameLayout implements View.OnClickListener {

	private Tag tag;
	
	private ImageView coverImage;
	private TextView tagLabel;
	private TextView subscribeButton;
	private TextView countLabel;
	
	public SubTopItemView(Context context) {
		this(context, null);
	}

	public SubTopItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	
		int padding = DeviceUtils.dpToPx(10);
		setPadding(padding, padding, padding, 0);
		
		LayoutInflater.from(context).inflate(R.layout.v2_sub_top_item, this);
		
		coverImage = (ImageView) findViewById(R.id.v2_sub_top_item_cover);
		tagLabel = (TextView) findViewById(R.id.v2_sub_top_item_tag);
		subscribeButton = (TextView) findViewById(R.id.v2_sub_top_item_btn);
		countLabel = (TextView) findViewById(R.id.v2_sub_top_item_count);
		
		coverImage.setOnClickListener(this);
		subscribeButton.setOnClickListener(this);
	}

	public void bind(Tag model) {
		tag = model;
		
		ImageLoader.getInstance().display(tag.coverFile, coverImage);
		tagLabel.setText(tag.name);
		// The count is taken from the model at bind time and is not changed when the button
		// toggles.
		countLabel.setText(String.format(getResources().getString(R.string.v2_sub_count), tag.subscriptionCount));
		updateSubscribeButton(tag.subscribed);
	}
	
	/**
	 * Subscribed shows the unsubscribe text on the red background; not subscribed shows the
	 * subscribe text on the blue one.
	 */
	private void updateSubscribeButton(boolean subscribed) {
		if (subscribed) {
			subscribeButton.setText(R.string.v2_sub_unsub);
			subscribeButton.setBackgroundResource(R.drawable.v2_rectangle_red_left);
		} else {
			subscribeButton.setText(R.string.v2_sub_dosub);
			subscribeButton.setBackgroundResource(R.drawable.v2_rectangle_blue_left);
		}
	}
	
	private void syncSubscription(boolean subscribed) {
		RequestParams params = new RequestParams();
		params.add("tag_id", tag.tagId);
		if (subscribed) {
			// The third argument is null, so no response is handled here; the local flag and
			// button have already changed by the time this is sent.
			RequestExecutor.getInstance().requestApi(ApiConfig.ApiType.TagAdd, params, null, ApiRequestTask.CachePolicy.Normal, getContext());
		} else {
			RequestExecutor.getInstance().requestApi(ApiConfig.ApiType.TagRemove, params, null, ApiRequestTask.CachePolicy.Normal, getContext());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.v2_sub_top_item_cover:
			Intent i = new Intent(getContext(), TagActivity.class);
			i.putExtra("tag_id", tag.tagId);
			i.putExtra("tag_name", tag.name);
			getContext().startActivity(i);
			break;
		case R.id.v2_sub_top_item_btn:
			// When checkLoggedIn returns false, neither the flag nor the button changes.
			if (!ViewUtil.checkLoggedIn()) {
				break;
			}
			
			if (tag != null) {
				// The flag is flipped first so that the redraw and the request both use the new
				// value, e.g. false becomes true, the button shows the unsubscribe text and TagAdd
				// is sent.
				tag.subscribed = !tag.subscribed;
				updateSubscribeButton(tag.subscribed);
				syncSubscription(tag.subscribed);
				
				// Inside SubscribeActivity, any subscription change sets that screen's result.
				if (getContext() instanceof SubscribeActivity) {
					((SubscribeActivity) getContext()).markTagsChanged();
				}
			}
			break;
		}
	}
}
