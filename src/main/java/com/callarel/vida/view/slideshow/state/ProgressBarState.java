/*
 * Shows the current slide with a random animation. On the fourth frame after it finishes, it
 * switches to the audio-time state and sends message 103 with a top position that centers the
 * slide image, plus an offset, vertically in the view.
 */
package com.callarel.vida.view.slideshow.state;

import com.callarel.util.DeviceUtils;
import com.callarel.vida.view.slideshow.SlideItem;
import com.callarel.vida.view.slideshow.SlideShowManager;
import com.callarel.vida.view.slideshow.core.Painter;
import com.callarel.vida.view.slideshow.core.SlideState;
import com.callarel.vida.view.slideshow.core.StateMachine;

public class ProgressBarState implements SlideState {

	private SlideItem slide;
	private int ticks = 0;
	
	@Override
	public void enter() {
		slide = SlideShowManager.getInstance().getCurrent();
		if(slide!=null){
			slide.chooseRandomAnimation();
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
			// Runs once, on the fourth finished frame. This object keeps running until it returns,
			// so the slide field is still usable after the switch.
			if(ticks==4){
				StateMachine.getInstance().switchState(StateMachine.SHOW_AUDIO_TIME);
				// With view height 800, offset 25 and image height 500, top is (800 - 25 - 500) /
				// 2 = 137; a negative result is clamped to 0.
				int offSet = DeviceUtils.dpToPx(25);
				if (DeviceUtils.density == 1.5f) {
					offSet = 25;
				}
				int top = (SlideShowManager.getInstance().getViewHeight() - offSet - (slide != null ? slide.getImageHeight() : 0)) / 2;
				top = top < 0 ? 0 : top;
				SlideShowManager.getInstance().sendMessage(103, top);
			}
		}
		
	}

	@Override
	public void exit() {
		
	}

}
