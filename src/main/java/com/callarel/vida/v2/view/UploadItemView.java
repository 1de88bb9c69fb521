/*
 * Shows one photo draft of the upload screen: the image, its description or a hint, its place or a
 * hint, and a button for each tag. The view keeps the row position given to bind. Its onClick
 * forwards that position to the hosting UploadActivity: opening the filter camera, the description
 * input, or the place picker, removing the photo, or adding a tag. The context must therefore be
 * an UploadActivity. bind must be called before any click, so that the position refers to the row
 * now shown.
 */
package com.callarel.vida.v2.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.callarel.util.DeviceUtils;
import com.callarel.vida.R;
import com.callarel.vida.v2.activities.UploadActivity;
import com.callarel.vida.v2.image.ImageLoader;
import com.callarel.vida.v2.model.PhotoDraft;
import com.callarel.vida.v2.widget.TagButton;
import com.callarel.vida.v2.widget.WrapLayout;

/**
 * One photo of the upload screen with its description, place and tags. Each control hands its row
 * position back to the UploadActivity that hosts the list.
 */
public class UploadItemView extends FrameLayout implements View.OnClickListener {

	/**
	 * Set again on each bind, so a recycled view reports the row it currently shows and not the
	 * one it was created for.
	 */
	private int position;

	private CropImageView imageView;
	private TextView descriptionView;
	private TextView poiView;
	private WrapLayout tagsLayout;

	public UploadItemView(Context context) {
		this(context, null);
	}

	public UploadItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 10 dp of padding on the left, top and right sides and none at the bottom.
		int padding = DeviceUtils.dpToPx(10);
		setPadding(padding, padding, padding, 0);

		LayoutInflater.from(context).inflate(R.layout.v2_upload_item, this);
		imageView = (CropImageView) findViewById(R.id.v2_upload_item_image);
		descriptionView = (TextView) findViewById(R.id.v2_upload_item_desc);
		poiView = (TextView) findViewById(R.id.v2_upload_item_poi);
		tagsLayout = (WrapLayout) findViewById(R.id.v2_upload_item_tags);

		imageView.setOnClickListener(this);
		descriptionView.setOnClickListener(this);
		poiView.setOnClickListener(this);
		findViewById(R.id.v2_upload_item_delete).setOnClickListener(this);
		findViewById(R.id.v2_upload_item_add_tag).setOnClickListener(this);
	}

	public void bind(PhotoDraft photo, int pos) {
		position = pos;

		// Drafts from the gallery keep the media id and the orientation, as the gallery tiles
		// load them.
		imageView.setOrientation(photo.orientation);
		// The orientation is set before display is called.
		ImageLoader.getInstance().display(photo.mediaId, photo.imageUrl, imageView, null, false);

		if (TextUtils.isEmpty(photo.description)) {
			descriptionView.setText(R.string.v2_upload_item_desc_hint);
		} else {
			descriptionView.setText(photo.description);
		}
		// A draft with no spot, or a spot with an empty title, shows the place hint.
		if (photo.spot == null || TextUtils.isEmpty(photo.spot.title)) {
			poiView.setText(R.string.v2_upload_item_poi_hint);
		} else {
			poiView.setText(photo.spot.title);
		}

		// Rows are reused, so the old tag buttons are removed first; without this, the tags of
		// earlier drafts would pile up.
		tagsLayout.removeAllViews();
		for (PhotoDraft.SelectableTag tag : photo.tags) {
			TagButton button = new TagButton(getContext());
			button.bind(tag);
			// Each tag button is as wide as its content and 30 dp high, and WrapLayout places
			// them.
			tagsLayout.addView(button, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					DeviceUtils.dpToPx(30)));
		}
	}

	@Override
	public void onClick(View v) {
		// This cast throws a ClassCastException if the view is hosted anywhere other than an
		// UploadActivity.
		UploadActivity activity = (UploadActivity) getContext();
		switch (v.getId()) {
		case R.id.v2_upload_item_image:
			activity.openFilterCamera(position);
			break;
		case R.id.v2_upload_item_desc:
			activity.openInputActivity(position);
			break;
		case R.id.v2_upload_item_poi:
			activity.openPoiActivity(position);
			break;
		case R.id.v2_upload_item_delete:
			activity.removePhoto(position);
			break;
		case R.id.v2_upload_item_add_tag:
			activity.showTagDialog(position);
			break;
		}
	}
}
