/*
 * Collapses a slide's picture horizontally to nothing, starting from a view zoomed in by 1.2. The
 * drawn width starts at the photo width and drops by a step that grows by 1 each frame. It is
 * clamped at 0, which ends the animation. The crop is centred in the photo and its width shrinks
 * with the drawn width. The result is drawn centred in the view both ways.
 */
package com.callarel.vida.view.slideshow.animation;


import com.callarel.vida.view.slideshow.SlideItem;
import com.callarel.vida.view.slideshow.SlideShowManager;
import com.callarel.vida.view.slideshow.core.BitmapWrapper;
import com.callarel.vida.view.slideshow.core.Painter;

public class ShrinkWidthAnimation extends SlideShowAnimation {

    private BitmapWrapper bitmap;

    private int photoWidth;
    private int photoHeight;
    private int scaledWidth; // photo width scaled up by 1.2

    private int scaledHeight; // photo height scaled up by 1.2

    private int currentWidth;
    private int shrinkStep;

    public ShrinkWidthAnimation(SlideItem item) {
        super(item);
    }

    @Override
    public boolean isFinished() {

        finished = (currentWidth == 0);

        return finished;
    }

    @Override
    public void draw(Painter painter) {

        advance();

        // For 480x360 the full-width crop is 400x300 at (40, 30).
        int sx = Math.round(photoWidth * currentWidth / scaledWidth);
        int sy = Math.round(photoHeight * photoHeight / scaledHeight);
        int sw = sx;
        int sh = sy;

        sx = Math.round((photoWidth - sw) / 2);
        sy = Math.round((photoHeight - sh) / 2);

        int desWidth = currentWidth;
        int desHeight = photoHeight;
        int desX = (SlideShowManager.getInstance().getViewWidth() - desWidth) / 2;
        int desY = (SlideShowManager.getInstance().getViewHeight() - photoHeight) / 2;

        painter.drawImage(bitmap, sx, sy, sw, sh, desX, desY, desWidth, desHeight, 1);
    }

    public void advance() {
        if (!finished && !SlideShowManager.getInstance().isPaused()) {
            int nextWidth = currentWidth - shrinkStep;
            if (nextWidth < 0) {
                currentWidth = 0;
            } else {
                currentWidth = nextWidth;
            }

            shrinkStep++;
            isFinished();
        }
    }

    @Override
    public void init() {
        bitmap = new BitmapWrapper(SlideShowManager.getInstance().getBitmap(slide.getPictureUrl()));

        photoWidth = slide.getImageWidth();
        photoHeight = slide.getImageHeight();

        // For a 480 wide photo the step starts at 12, so the drawn width goes 468, 455, 441 and so
        // on over the first frames.
        shrinkStep = Math.round(photoWidth / 21 - 10);
        currentWidth = photoWidth;
        scaledWidth = Math.round(photoWidth * 1.2f);
        scaledHeight = Math.round(photoHeight * 1.2f);
    }
}
