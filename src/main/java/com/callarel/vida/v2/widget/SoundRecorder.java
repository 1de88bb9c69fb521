/*
 * A voice-note widget with three faces: a microphone showing live volume while recording, a
 * playback row with the length and a remove button, and a wave shown while playing. The caller
 * drives it: startRecording begins capture on the shared VoiceRecorder and polls its amplitude.
 * finishRecording stops capture and either switches to the playback face or deletes an empty file.
 * Listeners on the playback face play the file through the shared AudioPlayer and pass the file to
 * a remove listener, while the playing flag stops a second playback from starting.
 */
package com.callarel.vida.v2.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callarel.media.AudioPlayer;
import com.callarel.media.VoiceRecorder;
import com.callarel.util.DeviceUtils;
import com.callarel.util.FileUtils;
import com.callarel.vida.R;
import com.callarel.vida.view.VolumeIndicator;

import java.io.File;

public class SoundRecorder extends LinearLayout {
	
	private LayoutInflater inflater;
	private View recorderView;
	
	private View microphoneLayout;
	private VolumeIndicator microphoneIcon;

	private View playLayout;
	private ImageView playButton;
	private TextView lengthView;
	private ImageView removeButton;
	
	private View waveLayout;
	private SoundWave waveView;
	
	private VoiceRecorder audioRecorder;
	private Handler handler;

	private float audioLength;
	
	private OnRecordRemovedListener recordListener;
	
	public static interface OnRecordRemovedListener {
		void onRecordRemoved(File audioFile);
	}
	
	public SoundRecorder(Context context) {
		super(context);
		init(context);
	}
	
	public SoundRecorder(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);	
	}
	
	public void init(Context context) {
		inflater = LayoutInflater.from(context);
		// Inflated without a parent and then added with fixed 160x150dp params, so these params
		// replace the size attributes on the layout's root.
		recorderView = inflater.inflate(R.layout.v2_sound_recorder, null);

		microphoneLayout = recorderView.findViewById(R.id.v2_sound_recorder_microphone);
		microphoneIcon = (VolumeIndicator) recorderView.findViewById(R.id.v2_sound_recorder_microphone_icon);

		playLayout = recorderView.findViewById(R.id.v2_sound_recorder_play);
		playButton = (ImageView) recorderView.findViewById(R.id.v2_sound_recorder_play_btn);
		lengthView = (TextView) recorderView.findViewById(R.id.v2_sound_recorder_audio_length);
		removeButton = (ImageView) recorderView.findViewById(R.id.v2_sound_recorder_audio_remove);
		
		waveLayout = recorderView.findViewById(R.id.v2_sound_recorder_wave);
		waveView = (SoundWave) recorderView.findViewById(R.id.v2_sound_recorder_wave_view);
		
		LayoutParams llp = new LayoutParams(DeviceUtils.dpToPx(160), 
				DeviceUtils.dpToPx(150));
		addView(recorderView, llp);
		
		audioRecorder = VoiceRecorder.getInstance();
		handler = new Handler();
		
		showIdle();
	}
	
	public void showIdle() {
		microphoneLayout.setVisibility(View.VISIBLE);
		playLayout.setVisibility(View.GONE);
		removeButton.setVisibility(View.GONE);
		waveLayout.setVisibility(View.GONE);
	}
	
	public void startRecording(File saveFile) {
		audioRecorder.startRecording(saveFile);
		updateVolume();
	}
	
	/**
	 * Reads the amplitude and, while isRecording is true, polls again 100ms later on this view's
	 * handler. Once recording stops, the chain ends after one last reading.
	 */
	private void updateVolume() {
		int volume = VoiceRecorder.getInstance().getAmplitude();
		microphoneIcon.setVolume(volume);
		if(audioRecorder.isRecording()) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					updateVolume();
				}
			}, 100);
		}
	}
	
	public float finishRecording(File saveFile, OnRecordRemovedListener listener) {
		// This local hides the field, which changes only through showPlayback. A length of zero or
		// less counts as a failed recording: the file is deleted and the face is left as it was.
		// The returned length lets the caller tell the two outcomes apart.
		float audioLength = audioRecorder.stopRecording(null);
		if(audioLength > 0){
			showPlayback(saveFile, audioLength, listener);			
		} else {
			FileUtils.deleteFile(saveFile.getAbsolutePath());
		}
		return audioLength;
	}
	
	public void showPlayback(final File audioFile, float length, OnRecordRemovedListener listener) {
		audioLength = length;
		// With no listener given, removing the recording deletes the file. A listener that is
		// passed in replaces that default, and the view then leaves the file alone.
		if (listener == null) {
			recordListener = new OnRecordRemovedListener() {
				@Override
				public void onRecordRemoved(File audioFile) {
					FileUtils.deleteFile(audioFile.getAbsolutePath());
				}
			};
		}else{
			recordListener = listener;
		}
		
		microphoneLayout.setVisibility(View.GONE);
		playLayout.setVisibility(View.VISIBLE);
		removeButton.setVisibility(View.VISIBLE);
		waveLayout.setVisibility(View.GONE);
		
		lengthView.setText(DeviceUtils.formatSeconds(length));
		
		playLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The flag turns true only once the player reports a start. This handler hides the
				// play row before calling play(), so the row cannot be tapped again in the
				// meantime.
				if (!playing) {
					microphoneLayout.setVisibility(View.GONE);
					playLayout.setVisibility(View.GONE);
					removeButton.setVisibility(View.GONE);
					waveLayout.setVisibility(View.VISIBLE);
					
					AudioPlayer.getInstance().play(new AudioPlayer.PlaybackListener() {
						
						@Override
						public void onPlayStart() {
							playing = true;
							waveView.start();
						}
						
						@Override
						public void onPlayStop() {
							playing = false;
							waveView.stop();
							playLayout.setVisibility(View.VISIBLE);
							removeButton.setVisibility(View.VISIBLE);
							waveLayout.setVisibility(View.GONE);
						}
					}, audioFile);
				}
			}
		});
		
		removeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				microphoneLayout.setVisibility(View.VISIBLE);
				microphoneIcon.setVolume(-1);
				playLayout.setVisibility(View.GONE);
				removeButton.setVisibility(View.GONE);
				waveLayout.setVisibility(View.GONE);
				
				if (recordListener != null) {
					recordListener.onRecordRemoved(audioFile);
				}
			}
		});
	}
	
	/**
	 * Only the player callbacks set and clear this flag. stopPlayback reads it but does not reset
	 * it itself.
	 */
	private boolean playing = false;
	/**
	 * Does anything only while playback is in progress: it brings back the playback face and stops
	 * the shared player.
	 */
	public void stopPlayback() {
		if (playing) {
			waveView.stop();
			playLayout.setVisibility(View.VISIBLE);
			removeButton.setVisibility(View.VISIBLE);
			waveLayout.setVisibility(View.GONE);
			AudioPlayer.getInstance().stop();
		}
	}	
	
	/**
	 * Stops any playback, returns to the microphone face and deletes the given file when it is not
	 * null. The remove listener is not called on this path.
	 */
	public void discardRecording(File audioFile) {
		stopPlayback();
		microphoneLayout.setVisibility(View.VISIBLE);
		microphoneIcon.setVolume(-1);
		playLayout.setVisibility(View.GONE);
		removeButton.setVisibility(View.GONE);
		waveLayout.setVisibility(View.GONE);
		if(audioFile != null) {
			FileUtils.deleteFile(audioFile.getAbsolutePath());
		}
	}

	/**
	 * The length passed to the last showPlayback call, or 0 if none has been made.
	 */
	public float getAudioLength() {
		return audioLength;
	}
	
}
