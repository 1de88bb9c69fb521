/*
 * Tile for one tag that shows the tag name and either a single cover image or a four-photo grid,
 * and opens the tag's screen when tapped. The constructor inflates the layout into this view, bind
 * fills it from a Tag, and onClick reads that same Tag, so bind must come before any tap.
 */
package com.callarel.vida.v2.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callarel.util.DeviceUtils;
import com.callarel.vida.R;
import com.callarel.vida.v2.activities.TagActivity;
import com.callarel.vida.v2.image.ImageLoader;
import com.callarel.vida.v2.model.Tag;

public class SubTileView extends RelativeLayout implements View.OnClickListener {
	
	private ImageView coverImage;
	private TextView tagLabel;
	private GridLayout coverGrid;
	private Tag tag;
	
	public SubTileView(Context context) {
		this(context, null);
	}

	public SubTileView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		int padding = DeviceUtils.dpToPx(5);
		setPadding(padding, padding, padding, padding);
		setBackgroundResource(R.drawable.v2_bg_white);
		
		LayoutInflater.from(context).inflate(R.layout.v2_sub_tile, this);
		
		setOnClickListener(this);
		
		coverImage = (ImageView) findViewById(R.id.v2_sub_tile_image);
		tagLabel = (TextView) findViewById(R.id.v2_sub_tile_tag);
		coverGrid = (GridLayout) findViewById(R.id.v2_sub_tile_covers);
	}
	
	public void bind(Tag model) {
		tag = model;
		
		tagLabel.setText(tag.name);
		
		// Covers
		if (tag.recentPhotoUrls == null || tag.recentPhotoUrls.size() != 4) {
			// Reached when the recent photo list is null or holds any count but four, e.g. three;
			// visibility is set both ways because a tile can be rebound to a different tag.
			coverImage.setVisibility(View.VISIBLE);
			coverGrid.setVisibility(View.GONE);
			
			ImageLoader.getInstance().display(tag.coverFile, coverImage);
		} else {
			coverImage.setVisibility(View.GONE);
			coverGrid.setVisibility(View.VISIBLE);
			
			if (tag.recentPhotoUrls != null && !tag.recentPhotoUrls.isEmpty()) {
				coverGrid.loadImages(tag.recentPhotoUrls);
			}
		}
	}

	@Override
	public void onClick(View v) {
		Intent i = new Intent(getContext(), TagActivity.class);
		// TagActivity receives the tag's id and name under these extra keys.
		i.putExtra("tag_id", tag.tagId);
		i.putExtra("tag_name", tag.name);
		getContext().startActivity(i);
	}
}
