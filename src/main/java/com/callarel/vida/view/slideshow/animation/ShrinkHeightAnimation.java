/*
 * Collapses a slide's picture vertically to nothing, starting from a view zoomed in by 1.2. The
 * drawn height starts at the photo height and drops by a step that grows by 1 each frame. It is
 * clamped at 0, which ends the animation. Each frame takes a centred crop about 1/1.2 of the
 * photo's width, with a height in proportion to the current height, and stretches it to the full
 * photo width and the current height, centred vertically in the view.
 */
package com.callarel.vida.view.slideshow.animation;


import com.callarel.vida.view.slideshow.SlideItem;
import com.callarel.vida.view.slideshow.SlideShowManager;
import com.callarel.vida.view.slideshow.core.BitmapWrapper;
import com.callarel.vida.view.slideshow.core.Painter;

public class ShrinkHeightAnimation extends SlideShowAnimation {

    private BitmapWrapper bitmap;

    private int photoWidth;
    private int photoHeight;
    private int scaledWidth; // photo width scaled up by 1.2

    private int scaledHeight; // photo height scaled up by 1.2

    private int currentHeight;
    private int shrinkStep;

    public ShrinkHeightAnimation(SlideItem item) {
        super(item);
    }

    @Override
    public boolean isFinished() {
        finished = (currentHeight == 0);

        return finished;
    }

    @Override
    public void draw(Painter painter) {

        advance();

        // For 480x360 the scaled size is 576x432, so at full height the crop is 400x300 at (40,
        // 30). As the height shrinks, the crop's height shrinks in the same ratio.
        int sx = Math.round(photoWidth * photoWidth / scaledWidth);
        int sy = Math.round(photoHeight * currentHeight / scaledHeight);
        int sw = sx;
        int sh = sy;

        sx = Math.round((photoWidth - sw) / 2);
        sy = Math.round((photoHeight - sh) / 2);

        int desX = 0;
        int desY = (SlideShowManager.getInstance().getViewHeight() - currentHeight) / 2;
        int desWidth = photoWidth;
        int desHeight = currentHeight;

        painter.drawImage(bitmap, sx, sy, sw, sh, desX, desY, desWidth, desHeight, 1);
    }

    public void advance() {
        if (!finished && !SlideShowManager.getInstance().isPaused()) {
            int nextHeight = currentHeight - shrinkStep;
            if (nextHeight < 0) {
                currentHeight = 0;
            } else {
                currentHeight = nextHeight;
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

        shrinkStep = Math.round(photoHeight / 21 - 10);

        currentHeight = photoHeight;
        scaledWidth = Math.round(photoWidth * 1.2f);
        scaledHeight = Math.round(photoHeight * 1.2f);
    }

}
