package com.callarel.vida.view.slideshow.core;

/**
 * Lifecycle: enter once after creation, then update followed by render on every frame, then exit
 * before replacement or on stop.
 */
public interface SlideState {
	
	/**
	 * Called as FSM enter inside this state
	 */
	public void enter();
	/**
	 * 
	 * @param painter
	 * render all state's visual components with Painter
	 */
	public void render(Painter painter);


	/**
	 * Each state have an individual update function
	 * At here, check condition to exit this state, then switch to another
	 */
	public void update();
	
	/**
	 * Called as FSM exit this state
	 */
	public void exit();

}
