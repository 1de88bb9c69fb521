/*
 * Records microphone audio as AAC in an MPEG-4 file at 16000 Hz through a lazily created shared
 * instance. startRecording first stops any recording in progress, and stopRecording always
 * releases the recorder, returning the length in seconds or -1.
 */
package com.callarel.media;

import android.media.MediaRecorder;
import android.view.View;

import java.io.File;
import java.io.IOException;

public class VoiceRecorder {
	
	private static VoiceRecorder instance = null;
	
	private boolean recording = false;
	private long startTime = 0;
	private MediaRecorder recorder = null;
	
	public static VoiceRecorder getInstance() {
		if(instance == null) {
			instance = new VoiceRecorder();
		}
		return instance;
	}
	
	/**
	 * Returns -1 when no recorder exists; otherwise MediaRecorder's peak amplitude since the
	 * previous call.
	 */
	public int getAmplitude() {
		return recorder != null ? recorder.getMaxAmplitude() : -1;
	}
	
	public boolean isRecording() {
		return recording;
	}
	
	public boolean startRecording(File output) {
		stopRecording(null);
		if(output == null) {
			return false;
		}
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		recorder.setAudioSamplingRate(8000*2);
		recorder.setOutputFile(output.getAbsolutePath());
		try {
			recorder.prepare();
			recorder.start();
		} catch (IOException e) {
			// Reset and release free the native recorder so the next start can create a fresh one.
			recorder.reset();
			recorder.release();
			recorder = null;
			return false;
		} catch ( java.lang.RuntimeException e) {
			recorder.reset();
			recorder.release();
			recorder = null;
			return false;
		}
		recording = true;
		startTime = System.currentTimeMillis();
		return true;
	}
	
	public float stopRecording(View view) {
		recording = false;
		if(recorder != null) {
			try {
				recorder.stop();
				float time = (float)(System.currentTimeMillis() - startTime)/1000;
				boolean longEnough = false;
				// With a view, the clip counts only if the view is still pressed and the clip is
				// longer than 0.5 s; for example, 0.4 s or a view that is no longer pressed gives
				// -1.
				if(view != null) {
					if(view.isPressed() && time > 0.5) {
						longEnough = true;
					}
				} else if(time > 0.5) {
					longEnough = true;
				}
				
				if(longEnough) {
					return time;
				}
			} catch ( java.lang.RuntimeException e) {
				return -1;
			} finally {
				recorder.release();
				recorder = null;
			}
		}
		return -1;
	}
}
