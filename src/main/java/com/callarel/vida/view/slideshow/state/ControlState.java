/*
 * Shows the current slide with animation 10. On the fourth frame after it finishes, it advances
 * the manager to the next item and sends message 100; no state switch happens here.
 */
package com.callarel.vida.view.slideshow.state;

import com.callarel.vida.view.slideshow.SlideItem;
import com.callarel.vida.view.slideshow.SlideShowManager;
import com.callarel.vida.view.slideshow.core.Painter;
import com.callarel.vida.view.slideshow.core.SlideState;

public class ControlState implements SlideState {

	private SlideItem slide;
	private int ticks;


	@Override
	public void enter() {
		slide = SlideShowManager.getInstance().getCurrent();
		if (slide != null) {
			slide.chooseAnimation(10);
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
		if(slide ==null || slide.isFinished()){
			ticks++;
			// Equality, not greater-or-equal, so later frames push ticks past 4 and the advance
			// runs only once.
			if(ticks==4){
				SlideShowManager.getInstance().nextItem();
				SlideShowManager.getInstance().sendMessage(100, null);
			}
		}

	}

	@Override
	public void exit() {
		
	}

}
