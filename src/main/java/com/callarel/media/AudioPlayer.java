/*
 * Plays one audio file at a time through a lazily created shared instance, reporting start and
 * stop to a single PlaybackListener. play notifies and replaces any previous listener, releases
 * the old MediaPlayer and prepares a new one asynchronously, and onPrepared starts it. Completion,
 * stop and a failed setDataSource all release the player and clear the listener and path, so the
 * next play starts from scratch.
 */
package com.callarel.media;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;

import java.io.File;
import java.io.IOException;

public class AudioPlayer implements OnCompletionListener, OnErrorListener, OnPreparedListener {

	private static AudioPlayer instance = null;
	
	private PlaybackListener listener = null;
	
	private String currentPath = null;
	
	private MediaPlayer player;
	
	public static AudioPlayer getInstance() {
		if(instance == null) {
			instance = new AudioPlayer();
		}
		return instance;
	}
	
	public void stop() {
		release();
		if(listener != null) {
			listener.onPlayStop();
		}
		listener = null;
		currentPath = null;
	}
	
	public void play(PlaybackListener view, File path) {
		// A different listener is told its playback stopped before being replaced; the same
		// listener only gets onPlayStart again.
		if(listener != null && listener != view) {
			listener.onPlayStop();
		}
		release();
		listener = view;
		currentPath = path.getAbsolutePath();
		listener.onPlayStart();
		startPlayback(currentPath);
	}
	
	private void startPlayback(String path) {
		player = new MediaPlayer();
		try {
			player.setDataSource(path);
			player.setOnErrorListener(this);
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.prepareAsync();
		} catch (IOException e) {
			player.release();
			player = null;
			stop();
		}
	}
	
	private void release() {
		if(player != null) {
			player.stop();
			player.release();
			player = null;
		}
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		if(listener != null) {
			listener.onPlayStop();
		}
		release();
		listener = null;
		currentPath = null;
	}
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning false makes MediaPlayer also call onCompletion, which does the cleanup.
		return false;
	}
	
	public interface PlaybackListener {
		public void onPlayStart();
		public void onPlayStop();
	}
}
