/*
 * Builds a tag card showing cover image, name, subscriber count and a subscribe button for one
 * Tag. The view is its own click listener: a tap on the button flips the tag's subscribed flag,
 * restyles the button and sends a TagAdd or TagRemove request through RequestExecutor. A tap
 * anywhere else opens TagActivity for that tag. That path reads the tag without a null check, so
 * bindTag must run before the card is tapped.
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

public class SubItemView extends FrameLayout implements android.view.View.OnClickListener {
	
	private Tag tag;
	private View rootLayout;
	private ImageView coverImage;
	private TextView tagText;
	private TextView subButton;
	private TextView countText;
	
	public SubItemView(Context context) {
		this(context, null);
	}
	
	public SubItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Adds 10 dp of horizontal padding on the card itself, converted to pixels for the current
		// screen, with no vertical padding.
		int padding = DeviceUtils.dpToPx(10);
		setPadding(padding, 0, padding, 0);
		LayoutInflater.from(context).inflate(R.layout.v2_sub_item, this);
		rootLayout = findViewById(R.id.v2_sub_item_root);
		coverImage = (ImageView) findViewById(R.id.v2_sub_item_cover);
		tagText = (TextView) findViewById(R.id.v2_sub_item_tag);
		subButton = (TextView) findViewById(R.id.v2_sub_item_btn);
		countText = (TextView) findViewById(R.id.v2_sub_item_count);
		setOnClickListener(this);
		subButton.setOnClickListener(this);
	}
	
	public void bindTag(Tag tag) {
		this.tag = tag;
		ImageLoader.getInstance().display(this.tag.coverFile, coverImage);
		tagText.setText(this.tag.name);
		// The count is inserted into the v2_sub_count format string, so that string needs one
		// placeholder that accepts the subscriptionCount value.
		countText.setText(String.format(getResources().getString(R.string.v2_sub_count), this.tag.subscriptionCount));
		if(this.tag.subscribed) {
			subButton.setText(R.string.v2_sub_unsub);
			subButton.setBackgroundResource(R.drawable.v2_rectangle_red);
		} else {
			subButton.setText(R.string.v2_sub_dosub);
			subButton.setBackgroundResource(R.drawable.v2_rectangle_blue);
		}
	}
	
	/**
	 * Overrides the framework method, so getRootView() on this card returns the inflated root
	 * layout and not the top of the window's view hierarchy.
	 */
	@Override
	public View getRootView() {
		return rootLayout;
	}
	
	private void sendSubscription(boolean sub) {
		RequestParams params = new RequestParams();
		params.add("tag_id", this.tag.tagId);
		if(sub) {
			RequestExecutor.getInstance().requestApi(ApiConfig.ApiType.TagAdd, params, null, ApiRequestTask.CachePolicy.Normal, getContext());
		} else {
			RequestExecutor.getInstance().requestApi(ApiConfig.ApiType.TagRemove, params, null, ApiRequestTask.CachePolicy.Normal, getContext());
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.v2_sub_item_btn) {
			// When logged out, or before bindTag, a button tap changes nothing; otherwise the flag
			// and button change at once, before the request is sent, so the card shows the new
			// state without waiting for the server.
			if(tag != null && ViewUtil.checkLoggedIn()) {
				tag.subscribed = !tag.subscribed;
				if(tag.subscribed) {
					subButton.setText(R.string.v2_sub_unsub);
					subButton.setBackgroundResource(R.drawable.v2_rectangle_red);
				} else {
					subButton.setText(R.string.v2_sub_dosub);
					subButton.setBackgroundResource(R.drawable.v2_rectangle_blue);
				}
				sendSubscription(tag.subscribed);
				// When hosted in SubscribeActivity, one toggle sets that screen's result.
				if(getContext() instanceof SubscribeActivity){
					((SubscribeActivity) getContext()).markTagsChanged();
				}
			}
		} else {
			// Any click whose view id is not the button, in practice the card itself, lands here
			// and passes the tag's id and name as extras.
			Intent i = new Intent(getContext(), TagActivity.class);
			i.putExtra("tag_id", tag.tagId);
			i.putExtra("tag_name", tag.name);
			getContext().startActivity(i);
		}
	}
	
}
