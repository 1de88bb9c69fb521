/*
 * Animates a row of five wave images as a looping equalizer. start() clears pending updates and
 * sets the playing flag, then scheduleUpdate() posts a runnable every 100 ms; each run gives every
 * image a random drawable from the six-entry table and posts the next run. stop() only clears the
 * flag, so an update already posted still runs once and then ends the loop by not rescheduling.
 */
package com.callarel.vida.v2.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.callarel.vida.R;

import java.util.ArrayList;
import java.util.Random;

public class SoundWave extends RelativeLayout {
	
	private static final int[] waveResIds = new int[]{
		R.drawable.v2_icon_volume_wave_1, 
		R.drawable.v2_icon_volume_wave_2, 
		R.drawable.v2_icon_volume_wave_3, 
		R.drawable.v2_icon_volume_wave_4, 
		R.drawable.v2_icon_volume_wave_5, 
		R.drawable.v2_icon_volume_wave_6, 
	};
	
	private LayoutInflater inflater;
	private View contentView;
	/**
	 * Created in init on the constructing thread, so each update runs on that thread's looper,
	 * which must be the UI thread for the image changes to be allowed.
	 */
	private Handler handler;
	private ArrayList<ImageView> waveImages;
	private boolean playing;
	private Random random = new Random();
	
	public SoundWave(Context context) {
		super(context);
		init(context);
	}

	public SoundWave(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public void init(Context context) {
		handler = new Handler();
		playing = false;
		inflater = LayoutInflater.from(context);
		contentView = inflater.inflate(R.layout.v2_sound_wave, null);
		
		waveImages = new ArrayList<ImageView>();
		waveImages.add((ImageView) contentView.findViewById(R.id.v2_sound_wave_1));
		waveImages.add((ImageView) contentView.findViewById(R.id.v2_sound_wave_2));
		waveImages.add((ImageView) contentView.findViewById(R.id.v2_sound_wave_3));
		waveImages.add((ImageView) contentView.findViewById(R.id.v2_sound_wave_4));
		waveImages.add((ImageView) contentView.findViewById(R.id.v2_sound_wave_5));

		LayoutParams llp = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); 
		addView(contentView, llp);
	}
	
	public void start() {
		// Dropping pending callbacks first keeps repeated start() calls from running two update
		// loops at once.
		handler.removeCallbacksAndMessages(null);
		playing = true;
		scheduleUpdate();
	}
	
	private void scheduleUpdate() {
		if (playing) {
			handler.postDelayed(
					new Runnable() {
						@Override
						public void run() {
							// The bound of 5 matches the five ImageViews added in init, while the
							// random index ranges over all six drawables, so neighbouring images
							// may show the same wave.
							for (int i = 0; i < 5; i++) {
								int resId = waveResIds[random.nextInt(waveResIds.length)];
								waveImages.get(i).setImageResource(resId);
							}
							scheduleUpdate();
						}
					}, 
					100
					);
		}
	}
	
	public void stop() {
		playing = false;
	}
}
