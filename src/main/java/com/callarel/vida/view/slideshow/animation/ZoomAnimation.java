/*
 * Zooms slowly into the centre of a slide's picture, up to 1.2 times its size. Each frame raises
 * the scale by about 1/375 and derives a virtual size from it, capped at 1.2 times the photo size.
 * A centred crop, which shrinks as the virtual size grows, is then stretched to the full photo
 * size and centred vertically in the view. The animation finishes as soon as either virtual
 * dimension hits its cap, after about 75 frames.
 */
package com.callarel.vida.view.slideshow.animation;


import com.callarel.vida.view.slideshow.SlideItem;
import com.callarel.vida.view.slideshow.SlideShowManager;
import com.callarel.vida.view.slideshow.core.BitmapWrapper;
import com.callarel.vida.view.slideshow.core.Painter;

public class ZoomAnimation extends SlideShowAnimation {

    private BitmapWrapper bitmap;

    private int photoWidth;
    private int photoHeight;
    private int maxWidth;
    private int maxHeight;
    private float scaleStep;

    private float scale;
    private int currentWidth;

    private int currentHeight;

    public ZoomAnimation(SlideItem item) {
        super(item);
    }

    @Override
    public boolean isFinished() {

        finished = (currentWidth == maxWidth || currentHeight == maxHeight);

        return finished;
    }

    @Override
    public void draw(Painter painter) {

        advance();

        // For 480x360 at the cap, the virtual size is 576x432, giving a 400x300 crop at (40, 30).
        // At scale 1 the crop is the whole photo.
        int sw = Math.round(photoWidth * photoWidth / currentWidth);
        int sh = Math.round(photoHeight * photoHeight / currentHeight);

        int sx = Math.round((photoWidth - sw) / 2f);
        int sy = Math.round((photoHeight - sh) / 2f);

        int desX = 0;
        int desY = (SlideShowManager.getInstance().getViewHeight() - photoHeight) / 2;
        int desWidth = photoWidth;
        int desHeight = photoHeight;

        painter.drawImage(bitmap, sx, sy, sw, sh, desX, desY, desWidth, desHeight, 1);
    }

    public void advance() {
        if (!finished && !SlideShowManager.getInstance().isPaused()) {
            scale += scaleStep;

            int nextWidth = Math.round(photoWidth * scale);
            if (nextWidth > maxWidth) {
                currentWidth = maxWidth;
            } else {
                currentWidth = nextWidth;
            }

            int nextHeight = Math.round(photoHeight * scale);
            if (nextHeight > maxHeight) {
                currentHeight = maxHeight;
            } else {
                currentHeight = nextHeight;
            }

            isFinished();
        }
    }

    @Override
    public void init() {
        bitmap = new BitmapWrapper(SlideShowManager.getInstance().getBitmap(slide.getPictureUrl()));
        currentWidth = photoWidth = slide.getImageWidth();
        currentHeight = photoHeight = slide.getImageHeight();

        maxWidth = Math.round(photoWidth * 1.2f);
        maxHeight = Math.round(photoHeight * 1.2f);

        scaleStep = 0.0026666666F;
        scale = 1F;

    }
}
