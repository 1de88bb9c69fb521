/*
 * Drives the renderer's tilt-shift blur. A button cycles off, dot, line and back to off; touches
 * move the focus point; a pinch resizes the line mode. The renderer's FilterMode is the source of
 * truth. updateMode copies it into the local TiltMode and the button icon, and cycleMode reads
 * that local copy, so updateMode (called from attach) must run before clicks matter. A shared
 * Runnable polls agent.fadeStep on the base class handler. Each new interaction cancels any
 * pending poll first, so at most one poll chain is queued.
 */
package com.callarel.camera.control;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.callarel.camera.CameraControlView;
import com.callarel.camera.CameraTransform;
import com.callarel.camera.PhotoEffectRenderer;
import com.callarel.camera.PhotoEffectRenderer.FilterMode;
import com.callarel.util.DeviceUtils;
import com.callarel.vida.R;

public class TiltShiftControl extends BaseOverlay implements
    ScaleGestureDetector.OnScaleGestureListener {

  private PhotoEffectRenderer agent;

  private ImageView tiltButton;
  private TiltMode mode;

  private ScaleGestureDetector scaleDetector;

  /**
   * Reposts itself every 100 ms until fadeStep returns true. On completion it removes any
   * duplicate post that is still queued.
   */
  private Runnable pollRunnable = new Runnable() {

    @Override
    public void run() {

      if (agent.fadeStep()) {

        handler.removeCallbacks(pollRunnable);

      } else {

        handler.postDelayed(pollRunnable, 100);
      }

    }

  };

  public TiltShiftControl(Context context, PhotoEffectRenderer editor) {

    // create views and controls for the tilt-shift interaction
    initView(context);
    this.agent = editor;
  }

  private void initView(Context context) {

    tiltButton = new ImageView(context);

    tiltButton.setImageResource(R.drawable.compoments_tiltshift_off);

    int padding = DeviceUtils.dpToPxAdjusted(10);

    tiltButton.setPadding(padding, padding, padding, padding);

    scaleDetector = new ScaleGestureDetector(context, this);

    tiltButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        cycleMode();
      }
    });
  }

  @Override
  public void attach(CameraControlView root) {

    if (root.findViewById(tiltButton.getId()) == null) {
      root.addView(tiltButton, new RelativeLayout.LayoutParams(
          DeviceUtils.dpToPxAdjusted(53),
          DeviceUtils.dpToPxAdjusted(52)));
    }

    // Each attach re-syncs the local mode and icon from the renderer.
    updateMode();
  }

  @Override
  public void detach(CameraControlView root) {

    root.removeView(tiltButton);
  }

  @Override
  public void layout(int left, int top, int right, int bottom) {

    int cols = 4;

    // Splits the width into 4 button slots and 3 equal gaps, and puts the button in the third
    // slot. Example: left 0, right 400, button 70 gives spacing (400-280)/3 = 40 and offset
    // 400-70-40 = 290, so the button spans 220..290.
    int spacing = (int) ((right - left - tiltButton.getMeasuredWidth()
        * cols) / (double) (cols - 1));

    int offset = right - tiltButton.getMeasuredWidth() - spacing;

    tiltButton.layout(offset - tiltButton.getMeasuredWidth(), top,
        offset, top + tiltButton.getMeasuredHeight());

  }

  public void updateMode() {

    // Any renderer mode other than TiltDot or TiltLine counts as off.
    switch (agent.getMode()) {

    case TiltDot:

      mode = TiltMode.DOT;
      tiltButton.setImageResource(R.drawable.compoments_tiltshift_circle);
      break;

    case TiltLine:

      mode = TiltMode.LINE;
      tiltButton.setImageResource(R.drawable.compoments_tiltshift_line);
      break;

    default:

      mode = TiltMode.OFF;
      tiltButton.setImageResource(R.drawable.compoments_tiltshift_off);
      break;
    }

    notifyControlChanged();
  }

  private void cycleMode() {

    // Off and dot both re-centre the start point at (0.5, 0.5) and restart the fade poll after 200
    // ms; line returns the renderer to Normal. Only the renderer's mode changes here; the local
    // mode and icon follow once updateMode runs.
    switch (mode) {
    case OFF:

      handler.removeCallbacks(pollRunnable);
      agent.setStartPoint(new PointF(0.5f, 0.5f));
      handler.postDelayed(pollRunnable, 200);
      agent.setMode(FilterMode.TiltDot, false);
      break;

    case DOT:

      handler.removeCallbacks(pollRunnable);
      agent.setStartPoint(new PointF(0.5f, 0.5f));
      handler.postDelayed(pollRunnable, 200);
      agent.setMode(FilterMode.TiltLine, false);
      break;

    case LINE:

      agent.setMode(FilterMode.Normal, true);
      break;
    }
  }

  @Override
  public boolean onTouch(MotionEvent e) {

    scaleDetector.onTouchEvent(e);

    // Every event goes to the detector first. While a pinch is active, the event is consumed and
    // the focus point is left unchanged.
    if (!scaleDetector.isInProgress()) {

      if (agent.getMode() == FilterMode.TiltDot
          || agent.getMode() == FilterMode.TiltLine) {

        // Normalises the touch to 0..1 and flips y so that 0 is the bottom. E.g. a touch at (540,
        // 480) in a 1080x1920 view gives (0.5, 0.75).
        float x = e.getX() / CameraTransform.viewWidth;
        float y = 1.0f - e.getY()
            / CameraTransform.viewHeight;

        // Any touch in a tilt mode stops the fade poll, which restarts only when the finger is
        // released.
        handler.removeCallbacks(pollRunnable);

        if (e.getAction() == MotionEvent.ACTION_DOWN) {

          agent.setStartPoint(new PointF(x, y));

        } else if (e.getAction() == MotionEvent.ACTION_UP) {

          handler.post(pollRunnable);

        } else if (e.getAction() == MotionEvent.ACTION_MOVE) {

          agent.setCurrentPoint(new PointF(x, y));
        }
      }

      return false;
    }

    // a pinch gesture is in progress
    return true;

  }

  @Override
  public boolean onScale(ScaleGestureDetector detector) {

    agent.scaleBy(detector.getScaleFactor());

    return true;
  }

  @Override
  public boolean onScaleBegin(ScaleGestureDetector detector) {

    // Only line mode accepts pinches. Returning false makes ScaleGestureDetector ignore the
    // gesture, so onScale is not called in dot mode.
    return agent.getMode() == FilterMode.TiltLine ? true : false;
  }

  @Override
  public void onScaleEnd(ScaleGestureDetector detector) {

  }

  public enum TiltMode {
    OFF, DOT, LINE
  }
}
