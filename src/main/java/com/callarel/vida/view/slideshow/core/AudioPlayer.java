/*
 * Wraps one MediaPlayer for slideshow sound. A load method resets the player, sets a data source
 * from an asset or a file, and prepares it synchronously. After that, play, pause, looping or
 * playAtSystemVolume act on the prepared player. Every load goes through reset first, and release
 * ends the player for good.
 */
package com.callarel.vida.view.slideshow.core;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.callarel.vida.view.slideshow.SlideShowManager;

import java.io.File;
import java.io.IOException;

public class AudioPlayer {
	
	private MediaPlayer player;
	private float volume = 0.5f;
	private Context context; 
    
    /**
     * Private, so instances come only from create, each owning its own MediaPlayer.
     */
    private AudioPlayer(Context context) {
    	this.context = context;
    	player = new MediaPlayer();
	}

	/**
	 * Failures of the three caught kinds are only printed, never rethrown, so the caller cannot
	 * tell whether the player ended up prepared.
	 */
	public void loadAsset(String audioName) {
        reset();
        AssetFileDescriptor afd = null;
        try {
			afd = context.getAssets().openFd(audioName);
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			player.prepare();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (afd != null) {
				try {
					afd.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
 
    }
    
    public void loadFile(File file, MediaPlayer.OnCompletionListener listener) {
    	String path = file.getAbsolutePath();
        reset();
        try {
        	player.setDataSource(path);
        	
        	if(listener != null){
        		player.setOnCompletionListener(listener);
        	}
        	player.prepare();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
 
    }
    
    /**
     * Stops playback first if it is running, then returns the player to its idle state, which
     * setDataSource requires before a new source can be set.
     */
    public void reset() {
    	if(player.isPlaying()){
    		player.stop();
    	}
    	player.reset();
    }
    
    public void pause() {
    	player.pause();
    }
    
    public void play() {
    	player.start();
    }
    
    /**
     * If already playing, this rewinds and restarts from the beginning; otherwise it starts from
     * the current position. The volume matches the music stream, for example stream volume 6 of a
     * maximum of 15 gives 0.4 on both channels.
     */
    public void playAtSystemVolume() {
    	if(player.isPlaying()){
    		player.pause();
    		player.seekTo(0);
    	}
    	int max = SlideShowManager.getInstance().getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    	int vol = SlideShowManager.getInstance().getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
		volume = (float)vol/max;
		player.setVolume(volume, volume);
		player.start();
    }
    
    public void release() {
    	player.release();
    }
    
    public void setLooping(boolean looping) {
    	player.setLooping(looping);
    }
    
    public static AudioPlayer create(Context context) {
    	return new AudioPlayer(context);
    }

}
