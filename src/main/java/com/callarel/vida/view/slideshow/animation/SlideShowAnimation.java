/*
 * Base for slide animations. The constructor stores the slide and calls init at once, so init runs
 * before any subclass constructor body or field initializer.
 */
package com.callarel.vida.view.slideshow.animation;

import com.callarel.vida.view.slideshow.SlideItem;
import com.callarel.vida.view.slideshow.core.Painter;

public abstract class SlideShowAnimation {
    protected SlideItem slide;
    protected boolean finished;

    public SlideShowAnimation(SlideItem item) {
        this.slide = item;
        init();
    }

    public abstract void init();
    abstract public void draw(Painter painter);
    abstract public boolean isFinished();
}
