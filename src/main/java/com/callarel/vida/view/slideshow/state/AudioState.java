/*
 * Shows the current slide with animation 7, then waits until the slide has finished and the
 * manager reports nothing playing. On the fourth frame where both hold, it switches to the picture
 * state and sends message 104.
 */
package com.callarel.vida.view.slideshow.state;

import com.callarel.vida.view.slideshow.SlideItem;
import com.callarel.vida.view.slideshow.SlideShowManager;
import com.callarel.vida.view.slideshow.core.Painter;
import com.callarel.vida.view.slideshow.core.SlideState;
import com.callarel.vida.view.slideshow.core.StateMachine;

public class AudioState implements SlideState {

	private SlideItem slide;
	private int ticks;

	@Override
	public void enter() {
		slide = SlideShowManager.getInstance().getCurrent();
		if (slide != null) {
			slide.chooseAnimation(7);
		}
		
	}

	@Override
	public void render(Painter painter) {
		if (slide != null) {
			slide.draw(painter);
		}
		
	}

	@Override
	public void update() {
		if((slide==null || slide.isFinished())
				&& !SlideShowManager.getInstance().isPlaying()){
			// Frames failing the condition are neither counted nor reset the count, so the four
			// need not be consecutive.
			ticks++;
			if(ticks==4){
				StateMachine.getInstance().switchState(StateMachine.SHOW_PICTURE);
				SlideShowManager.getInstance().sendMessage(104, null);
			}
		}

	}

	@Override
	public void exit() {
		
	}

}
