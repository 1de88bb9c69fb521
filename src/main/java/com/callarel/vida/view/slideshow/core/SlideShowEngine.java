/*
 * Drives the slideshow's drawing as a SurfaceView whose surface callbacks start and stop a
 * background thread. Each frame, that thread locks the canvas, hands it to the shared Painter, and
 * lets the StateMachine update and draw the current state before posting the canvas. The running
 * flag is volatile so the loop sees the stop set by surfaceDestroyed.
 */
package com.callarel.vida.view.slideshow.core;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.callarel.vida.view.slideshow.SlideShowManager;

public class SlideShowEngine extends SurfaceView implements SurfaceHolder.Callback, Runnable {

	private static final String TAG = SlideShowEngine.class.getSimpleName();
	private volatile boolean running = false;
	private SurfaceHolder holder;
	private Painter painter;

	private Thread thread;
	
	public SlideShowEngine(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SlideShowEngine(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		holder = getHolder();
		holder.addCallback(this);
		painter = Painter.getInstance();
	}

	/**
	 * Any exception in a frame is logged and the loop continues, and the canvas is posted in
	 * finally only when lockCanvas actually returned one.
	 */
	@Override
	public void run() {
		Canvas canvas = null;
		long frameStart = 0;
		Log.d(TAG, "------------ thread running");
		while (running) {
			try {
				frameStart = System.currentTimeMillis();
				canvas = holder.lockCanvas();
				painter.setCanvas(canvas);
				synchronized (holder) {
					StateMachine.getInstance().render(painter);
				}
			} catch (Exception ex) {
				Log.e(TAG, ex.toString(), ex);
			} finally {
				if (canvas != null) {
					holder.unlockCanvasAndPost(canvas);
				}
			}
			// Frames start at least 20 ms apart, so at most 50 per second. The loop also spins
			// here for as long as audio is playing, unless the thread is being stopped.
			while (running && (System.currentTimeMillis() - frameStart < 20 || SlideShowManager.getInstance().isAudioPlaying())) {
				Thread.yield();
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d(TAG, "----------surfaceChanged.....");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "---------surfaceCreated.....");
		start();
	}

	/**
	 * Clears running and waits for the render thread to end, retrying join on interrupt, so no
	 * frame is drawn after the surface is gone. The thread is then dropped because a Thread cannot
	 * be started twice.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG, "---------do surfaceDestroyed  ");
		running = false;
		while(true){
			try {
				thread.join();
				break;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		thread = null;
	}

	/**
	 * Does nothing if already running; otherwise it builds a new thread when surfaceDestroyed has
	 * cleared the old one and starts it.
	 */
	public void start() {
		if (!running) {
			running = true;
			if (thread == null) {
				thread = new Thread(this);
			}
			thread.start();
		}

	}
}
