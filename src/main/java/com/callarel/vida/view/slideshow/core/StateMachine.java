/*
 * Keeps the single active slideshow state and switches among four states by integer code, calling
 * exit on the old state and enter on the new one. Each frame, render runs the current state's
 * update, clears to the background color, then draws. Because update may call switchState, the
 * state drawn can be the one just entered.
 */
package com.callarel.vida.view.slideshow.core;

import com.callarel.vida.view.slideshow.SlideShowManager;
import com.callarel.vida.view.slideshow.state.AudioState;
import com.callarel.vida.view.slideshow.state.ControlState;
import com.callarel.vida.view.slideshow.state.ProgressBarState;
import com.callarel.vida.view.slideshow.state.ShowPictureState;

public class StateMachine {
	
	public static final int SHOW_PROGRESSBAR = 0x01;
	public static final int SHOW_AUDIO_TIME = 0x02;
	public static final int SHOW_PICTURE = 0x03;
	public static final int SHOW_CONTROL = 0x04;
	
	private SlideState current; 
	private static StateMachine instance;

	private StateMachine() {

	}
	public static synchronized StateMachine getInstance() {
		if (instance == null) {
			instance = new StateMachine();
		}
		return instance;
	}
	
	public void switchState(int state) {
		if (current != null) {
			current.exit();
		}
		switch (state) {
		case SHOW_PROGRESSBAR:
			current = new ProgressBarState();
			break;
		case SHOW_AUDIO_TIME:
			current = new AudioState();
			break;
		case SHOW_PICTURE:
			current = new ShowPictureState();
			break;
		case SHOW_CONTROL:
			current = new ControlState();
			break;
		default:
			break;
		}
		current.enter();
	}

	public void render(Painter painter) {
		if(current!=null){
			current.update(); 
			painter.fillColor(SlideShowManager.getInstance().getBgColor());
			current.render(painter);
		}
		
	}
	
	/**
	 * Exits and drops the current state, so render draws nothing until switchState is called
	 * again.
	 */
	public void stop(){
		if(current!= null){
			current.exit();
			current = null;
		}
	}
}
