/*
 * Reveals a slide's picture in two phases, starting from a column at the centre that is 60 px wide
 * and 0 px tall. Each draw first calls advance. Advance grows the height downward by a shrinking
 * step until it reaches the photo height, then widens the column on both sides by a growing step.
 * The column is cut from the top of the bitmap and drawn at the same x, centred vertically in the
 * view.
 */
package com.callarel.vida.view.slideshow.animation;


import com.callarel.vida.view.slideshow.SlideItem;
import com.callarel.vida.view.slideshow.SlideShowManager;
import com.callarel.vida.view.slideshow.core.BitmapWrapper;
import com.callarel.vida.view.slideshow.core.Painter;

public class RevealAnimation extends SlideShowAnimation {

    private BitmapWrapper bitmap;

    private int photoWidth;
    private int photoHeight;
    private int visibleWidth;

    private int visibleHeight;
    private int widthStep;

    private int heightStep;
    private boolean widthPhase;

    public RevealAnimation(SlideItem item) {
        super(item);
    }

    @Override
    public boolean isFinished() {
        finished = (visibleWidth == photoWidth && visibleHeight == photoHeight);

        return finished;
    }

    @Override
    public void draw(Painter painter) {

        advance();

        int sx = (photoWidth - visibleWidth) / 2;
        int sy = 0;
        int sw = visibleWidth;
        int sh = visibleHeight;

        int desX = sx;
        int desY = (SlideShowManager.getInstance().getViewHeight() - photoHeight) / 2;
        int desWidth = sw;
        int desHeight = sh;

        painter.drawImage(bitmap, sx, sy, sw, sh, desX, desY, desWidth, desHeight, 1);
    }

    /**
     * Does nothing once finished or while the manager is paused, so paused frames redraw the same
     * region. The isFinished call at the end latches finished.
     */
    public void advance() {
        if (!finished && !SlideShowManager.getInstance().isPaused()) {
            if (widthPhase) {
                int nextWidth = visibleWidth + widthStep;
                if (nextWidth > photoWidth) {
                    visibleWidth = photoWidth;
                } else {
                    visibleWidth = nextWidth;
                }

                widthStep++;

            } else {
                int nextHeight = visibleHeight + heightStep;
                if (nextHeight > photoHeight) {
                    visibleHeight = photoHeight;
                    widthPhase = true;
                } else {
                    visibleHeight = nextHeight;
                }

                heightStep--;
                if (heightStep <= 0) {
                    heightStep = 1;
                }
            }

            isFinished();
        }
    }

    @Override
    public void init() {
        bitmap = new BitmapWrapper(SlideShowManager.getInstance().getBitmap(slide.getPictureUrl()));
        photoWidth = slide.getImageWidth();
        photoHeight = slide.getImageHeight();

        // For a 480x360 photo the height step starts at 27 and falls by 1 per frame down to 1. The
        // width step starts at 10 and rises by 1 per frame.
        widthStep = (photoWidth - 60) / 21 - 10;
        heightStep = photoHeight / 21 + 10;
        visibleWidth = 60;
        visibleHeight = 0;
        widthPhase = false;
    }

}
