/*
 * Wipes a slide's picture in from the left as a band 60 px tall across the vertical centre, then
 * opens it up and down to full height. The width grows by a step that falls by 1 per frame down to
 * 1. Once the width passes the photo width, the height grows by a step that rises by 1. Rows are
 * taken from the middle of the photo and drawn centred in the view, and the animation ends when
 * both sizes reach the photo's.
 */
package com.callarel.vida.view.slideshow.animation;


import com.callarel.vida.view.slideshow.SlideItem;
import com.callarel.vida.view.slideshow.SlideShowManager;
import com.callarel.vida.view.slideshow.core.BitmapWrapper;
import com.callarel.vida.view.slideshow.core.Painter;

public class WipeAnimation extends SlideShowAnimation {

    private BitmapWrapper bitmap;

    private int photoWidth;
    private int photoHeight;
    private int currentWidth;

    private int currentHeight;
    private int widthStep;
    private int heightStep;

    private boolean growingHeight;

    public WipeAnimation(SlideItem item) {
        super(item);
    }

    @Override
    public boolean isFinished() {

        finished = (currentWidth == photoWidth && currentHeight == photoHeight);

        return finished;
    }

    @Override
    public void draw(Painter painter) {

        advance();

        int sx = 0;
        int sy = (photoHeight - currentHeight) / 2;
        int sw = currentWidth;
        int sh = currentHeight;

        int desX = sx;
        int desY = (SlideShowManager.getInstance().getViewHeight() - currentHeight) / 2;
        int desWidth = sw;
        int desHeight = sh;

        painter.drawImage(bitmap, sx, sy, sw, sh, desX, desY, desWidth, desHeight, 1);
    }

    public void advance() {

        if (!finished && !SlideShowManager.getInstance().isPaused()) {
            if (growingHeight) {
                int nextHeight = currentHeight + heightStep;
                if (nextHeight > photoHeight) {
                    currentHeight = photoHeight;
                } else {
                    currentHeight = nextHeight;
                }

                heightStep++;
            } else {
                int nextWidth = currentWidth + widthStep;
                if (nextWidth > photoWidth) {
                    currentWidth = photoWidth;
                    growingHeight = true;
                } else {
                    currentWidth = nextWidth;
                }

                widthStep--;
                if (widthStep <= 0) {
                    widthStep = 1;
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

        widthStep = (photoWidth / 21 + 10);
        // For a 480x360 photo the width step starts at 32 and the height step at 4, so the height
        // goes 64, 69, 75 and so on.
        heightStep = ((photoHeight - 60) / 21 - 10);
        currentWidth = 0;
        currentHeight = 60;
        growingHeight = false;
    }

}
