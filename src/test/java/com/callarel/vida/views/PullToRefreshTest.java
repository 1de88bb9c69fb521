/*
 * Drives a pull-to-refresh list inside a Robolectric activity with synthetic touch drags, checking
 * that a short pull springs back, that a long pull calls the refresh listener, and that the header
 * stays out while refreshing. It also checks that further pulls are ignored until
 * setRefreshComplete, after which a pull refreshes again. The listener only bumps the refreshes
 * counter, so each step reads that counter and the list's scroll offset. showList builds the list,
 * pull feeds it touches, and settle runs the header's timed slide before anything checks the
 * scroll.
 */
package com.callarel.vida.views;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.callarel.util.DeviceUtils;
import com.callarel.vida.R;
import com.callarel.vida.v2.view.PTRListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The pull-to-refresh list of the feeds and profile screens. */
@RunWith(RobolectricTestRunner.class)
public class PullToRefreshTest {

    /**
     * Counts listener calls. JUnit builds a new instance for each test method, so it starts at 0.
     */
    private int refreshes;

    private PTRListView showList() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PTRListView list = new PTRListView(activity);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
                new String[] { "a", "b", "c" }));
        list.setOnRefreshListener(new PTRListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshes++;
            }
        });
        activity.setContentView(list);
        // Runs the layout and any posted work, so the list is measured before the first touch
        // arrives.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /** Drags the finger down the list through the given y positions, then lifts it. */
    private void pull(ListView listView, float... ys) {
        // Every event shares one time, t. The events go to the inner ListView, as the test passes
        // getListView().
        long t = SystemClock.uptimeMillis();
        // The first MOVE repeats the DOWN position, so a drag from 10 to 60 covers 50px over six
        // moves.
        listView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, ys[0], 0));
        for (float y : ys) {
            listView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        listView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, ys[ys.length - 1], 0));
    }

    /** The header slides on the wall clock over 190ms, posting a step every 16ms. */
    private void settle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // Real time must pass because the slide runs on the wall clock: 250ms covers the 190ms
        // slide.
        Thread.sleep(250);
        // Runs the steps the slide posted while the thread slept, so the header reaches its end
        // position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void pullPastTheHeaderRefreshesUntilComplete() throws InterruptedException {
        PTRListView list = showList();
        TextView label = (TextView) list.findViewById(R.id.pull_to_refresh_text);

        // The header is 44dp: a 30px pull springs back without a refresh.
        pull(list.getListView(), 10, 20, 30, 40, 50, 60);
        settle();
        assertEquals(0, refreshes);
        assertEquals(0, list.getScrollY());

        pull(list.getListView(), 10, 20, 30, 80, 140, 200, 260);
        // The refresh fires during the drag's lift, before any settle.
        assertEquals(1, refreshes);
        assertEquals(list.getContext().getString(R.string.pull_to_refresh_refreshing), label.getText().toString());
        settle();
        // While refreshing the header stays fully shown and another pull is swallowed.
        assertEquals(-DeviceUtils.dpToPx(44), list.getScrollY());
        pull(list.getListView(), 10, 20, 30, 80, 140, 200, 260);
        assertEquals(1, refreshes);

        // Ends the refresh. The settle after it lets the header slide back to offset 0.
        list.setRefreshComplete();
        settle();
        assertEquals(0, list.getScrollY());
        assertEquals(View.GONE, list.findViewById(R.id.pull_to_refresh_progress).getVisibility());
        pull(list.getListView(), 10, 20, 30, 80, 140, 200, 260);
        // A count of 2 shows that pulls work again once the refresh is complete.
        assertEquals(2, refreshes);
    }
}
