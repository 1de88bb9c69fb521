/*
 * Shows the current slide with its default animation. On the fourth frame after the animation
 * finishes, it advances the manager to the next item and sends message 100. A null slide counts as
 * finished, so advancing still happens after four frames.
 */
package com.callarel.vida.view.slideshow.state;

import com.callarel.vida.view.slideshow.SlideItem;
import com.callarel.vida.view.slideshow.SlideShowManager;
import com.callarel.vida.view.slideshow.core.Painter;
import com.callarel.vida.view.slideshow.core.SlideState;

public class ShowPictureState implements SlideState {

	private SlideItem slide;
	private int ticks;

	@Override
	public void enter() {
		slide = SlideShowManager.getInstance().getCurrent();
		if (slide != null) {
			slide.chooseDefaultAnimation();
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
		if(slide == null || slide.isFinished()){
			ticks++;
			if(ticks == 4){
				SlideShowManager.getInstance().nextItem();
				SlideShowManager.getInstance().sendMessage(100, null);
			}
		}

	}

	@Override
	public void exit() {
		
	}

}
