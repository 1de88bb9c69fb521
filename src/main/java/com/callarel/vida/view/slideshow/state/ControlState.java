package com.callarel.vida.view.slideshow.state;

import com.callarel.vida.view.slideshow.SlideItem;
import com.callarel.vida.view.slideshow.SlideShowManager;
import com.callarel.vida.view.slideshow.core.Painter;
import com.callarel.vida.view.slideshow.core.SlideState;

/**
 * Same flow as the picture state but with animation 10. Four frames after the item finishes, it
 * advances and sends message 100.
 */
public class ControlState implements SlideState {

	private SlideItem player;
	private int ticks;


	@Override
	public void enter() {
		player = SlideShowManager.getInstance().getCurrent();
		if (player != null) {
			player.chooseAnimation(10);
		}
		
	}
	@Override
	public void render(Painter painter) {
		if (player != null) {
			player.draw(painter);
		}
		
	}

	@Override
	public void update() {
		if(player ==null || player.isFinished()){
			ticks++;
			// Equality makes this fire once per state instance. Every switch creates a new
			// instance, so ticks restart at 0.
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
