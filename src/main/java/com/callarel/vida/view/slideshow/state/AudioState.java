package com.callarel.vida.view.slideshow.state;

import com.callarel.vida.view.slideshow.SlideItem;
import com.callarel.vida.view.slideshow.SlideShowManager;
import com.callarel.vida.view.slideshow.core.Painter;
import com.callarel.vida.view.slideshow.core.SlideState;
import com.callarel.vida.view.slideshow.core.StateMachine;

/**
 * Plays animation 7 and leaves only when the item has finished and the manager reports no
 * playback.
 */
public class AudioState implements SlideState {

	private SlideItem player;
	private int ticks;

	@Override
	public void enter() {
		player = SlideShowManager.getInstance().getCurrent();
		if (player != null) {
			player.chooseAnimation(7);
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
		// Frames spent while playback continues do not count toward the four-frame wait.
		if((player==null || player.isFinished())
				&& !SlideShowManager.getInstance().isPlaying()){
			ticks++;
			if(ticks==4){
				// Switching first lets the picture state's render run later in this same frame.
				StateMachine.getInstance().switchState(StateMachine.SHOW_PICTURE);
				SlideShowManager.getInstance().sendMessage(104, null);
			}
		}

	}

	@Override
	public void exit() {
		
	}

}
