/*
 * Puts five ImageViews in a DraggableGridView inside a bare Robolectric activity, lays the grid
 * out, and drives it with made-up touch events. A rearrange listener logs each move as "old>new",
 * and the test checks both that log and the grid's child order afterwards. Idling the looper
 * between events gives the grid's timed press handling a chance to run. A tap released at once
 * records nothing, while a press held for a second and then moved and released moves the photo.
 */
package com.callarel.vida.views;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.callarel.vida.v2.widget.DraggableGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The story's reorder grid: a long press lifts a photo, the drop moves it. */
@RunWith(RobolectricTestRunner.class)
public class DragGridTest {

    /**
     * Gets one "old>new" entry per onRearrange call, in call order; its toString is the list form
     * the asserts compare against.
     */
    private final List<String> rearranged = new ArrayList<String>();

    private void touch(View view, int action, float x, float y) {
        // Down time and event time are the same and metaState is 0, and each event is a fresh
        // MotionEvent sent straight to dispatchTouchEvent.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    private static float centre(View v, boolean x) {
        // Gives the midpoint of the view's bounds in its parent's coordinates, which are the
        // grid's here because the photos are direct children; x picks the horizontal midpoint,
        // otherwise the vertical one.
        return x ? (v.getLeft() + v.getRight()) / 2f : (v.getTop() + v.getBottom()) / 2f;
    }

    @Test
    public void dropMovesThePhotoAndReportsBothIndexes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DraggableGridView grid = new DraggableGridView(activity);
        List<View> photos = new ArrayList<View>();
        for (int i = 0; i < 5; i++) {
            ImageView image = new ImageView(activity);
            photos.add(image);
            grid.addView(image);
        }
        grid.setOnRearrangeListener(new DraggableGridView.OnRearrangeListener() {
            @Override
            public void onRearrange(int oldIndex, int newIndex) {
                rearranged.add(oldIndex + ">" + newIndex);
            }
        });
        activity.setContentView(grid);
        // Runs the pending layout so the children have bounds before the geometry asserts.
        shadowOf(Looper.getMainLooper()).idle();

        // Three to a row: the fourth photo starts the second row.
        assertEquals(photos.get(0).getTop(), photos.get(2).getTop());
        assertEquals(photos.get(0).getLeft(), photos.get(3).getLeft());
        assertTrue(photos.get(0).getBottom() < photos.get(3).getTop());

        float x0 = centre(photos.get(0), true), y0 = centre(photos.get(0), false);
        // Row 0 holds photos 0 to 2 and row 1 holds photos 3 and 4, so x2 is the third column and
        // y4 is the second row.
        float x2 = centre(photos.get(2), true), y4 = centre(photos.get(4), false);

        // A tap is not a drag.
        touch(grid, MotionEvent.ACTION_DOWN, x0, y0);
        touch(grid, MotionEvent.ACTION_UP, x0, y0);
        // A full second passes after the release and nothing is logged, so a press that ends first
        // never becomes a drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, rearranged.size());

        touch(grid, MotionEvent.ACTION_DOWN, x0, y0);
        // Holding the press for one second before moving is what lifts the photo.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(grid, MotionEvent.ACTION_MOVE, x2, y0);
        touch(grid, MotionEvent.ACTION_UP, x2, y0);
        shadowOf(Looper.getMainLooper()).idle();
        // Dropping on the third cell reports 0>2 and shifts the others back: photo 1 moves to
        // index 0 and photo 0 lands at index 2.
        assertEquals("[0>2]", rearranged.toString());
        assertEquals(photos.get(0), grid.getChildAt(2));
        assertEquals(photos.get(1), grid.getChildAt(0));

        // Past the last cell it lands last.
        touch(grid, MotionEvent.ACTION_DOWN, centre(photos.get(1), true), centre(photos.get(1), false));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // (x2, y4) is the third column of the second row, where no sixth photo exists, so the drop
        // falls past the last cell and lands at index 4.
        touch(grid, MotionEvent.ACTION_MOVE, x2, y4);
        touch(grid, MotionEvent.ACTION_UP, x2, y4);
        // No idle follows the release, yet the entry is already logged, so onRearrange runs during
        // the touch dispatch itself.
        assertEquals("[0>2, 0>4]", rearranged.toString());
        assertEquals(photos.get(1), grid.getChildAt(4));
    }
}
