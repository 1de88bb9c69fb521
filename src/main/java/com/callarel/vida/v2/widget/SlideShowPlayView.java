/*
 * A play-button image that listens to its own clicks and reports its playIndex to a
 * ResultCallback.
 */
package com.callarel.vida.v2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.callarel.vida.R;
import com.callarel.vida.v2.auth.ResultCallback;
import com.callarel.vida.widget.ColorFilterImageView;

public class SlideShowPlayView extends ColorFilterImageView implements View.OnClickListener{
	
	private ResultCallback<Integer> playListener;
	
	private int playIndex;
	
	public SlideShowPlayView(Context context) {
		this(context, null);
	}
	
	public SlideShowPlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setImageResource(R.drawable.btn_play);
		setOnClickListener(this);
	}
	
	public void setListener(ResultCallback<Integer> callback) {
		playListener = callback;
	}

	@Override
	public void onClick(View v) {
		// A tap reports nothing when no callback is set or when playIndex is zero or less.
		if (playIndex > 0 && playListener != null) {
			playListener.onResult(playIndex);
		}
	}

}
