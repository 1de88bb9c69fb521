/*
 * Overlay that shows a filter's description once, in a centered box with a close button.
 * setupViews builds the box in every constructor. showFilterMessage decides whether to show it,
 * and hideMessage, also wired to the close button, hides the whole view.
 */
package com.callarel.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callarel.camera.filter.ActivityFilter;
import com.callarel.util.DeviceUtils;
import com.callarel.vida.R;

public class CameraActivityMessageView extends RelativeLayout {

	public CameraActivityMessageView(Context context) {
		super(context);
		setupViews();
	}

	public CameraActivityMessageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}

	public CameraActivityMessageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupViews();
	}

	private RelativeLayout container;
	private TextView messageText;
	private ImageView closeButton;
	private void setupViews(){
		container =new RelativeLayout(getContext());
		container.setBackgroundResource(R.drawable.activity_message_bg);
		// The box is a fixed 240 x 360 dp whatever the screen size, centered in this view.
		LayoutParams containerLayout = new LayoutParams(DeviceUtils.dpToPx(240), DeviceUtils.dpToPx(360));
		containerLayout.alignWithParent= true;
		containerLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(container,containerLayout);
		
		messageText = new TextView(getContext());
		//set margins for all sides in the parent container
		LayoutParams messageLayout = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		// An 8 dp margin on each side keeps the text inside the box's background.
		messageLayout.setMargins(DeviceUtils.dpToPx(8), DeviceUtils.dpToPx(8), DeviceUtils.dpToPx(8), DeviceUtils.dpToPx(8));
		container.addView(messageText, messageLayout);
		
		closeButton = new ImageView(getContext());
		closeButton.setImageResource(R.drawable.close);
		closeButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				hideMessage();
			}
		});
		//place the close button at the top right corner of the container
		LayoutParams closeButtonLayout = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		closeButtonLayout.alignWithParent=true;
		closeButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		closeButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		
		container.addView(closeButton, closeButtonLayout);
		
	}
	/**
	 * Shows only when the filter has a non-blank description and is not yet finished. It then
	 * marks the filter finished, so the same filter object does not show it again. Any other
	 * input, null included, hides the view.
	 */
	public void showFilterMessage(ActivityFilter filter) {
		if(filter!=null 
				&& filter.getDescription()!=null 
				&& !filter.getDescription().trim().isEmpty()
				&& !filter.isFinished()){
			this.setVisibility(View.VISIBLE);
			messageText.setText(filter.getDescription());
			filter.markFinished();
			setVisibility(View.VISIBLE);
		}
		else hideMessage();
	}
	private void hideMessage(){
		setVisibility(View.INVISIBLE);
	}
}
