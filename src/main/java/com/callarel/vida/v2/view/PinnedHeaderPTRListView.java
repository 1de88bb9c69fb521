/*
 * Wraps a PinnedHeaderListView under a pull-out header to give pull-to-refresh. The list's touch
 * events come to onTouch. It keeps the last three Y samples, detects a downward drag while the
 * list is at its top, and then moves the header by scrolling this layout. It steps through state
 * 0, 1 and 2 as the pull passes the header height, is released or finishes. animateHeaderTo slides
 * the header with a Scroller posted on the handler. Callers end a refresh with setRefreshComplete.
 */
package com.callarel.vida.v2.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.callarel.util.DeviceUtils;
import com.callarel.vida.AttrIds;
import com.callarel.vida.R;
import com.callarel.vida.v2.view.headerlistview.PinnedHeaderListView;

public class PinnedHeaderPTRListView extends LinearLayout implements View.OnTouchListener {

	/**
	 * A simple callback interface that notifies when the user has activated
	 * a refresh request by pull-to-refresh. 
	 */
	public static interface OnRefreshListener {
		public void onRefresh();
	}
	
	
	/**
	 * Holds the last three touch Y positions, oldest first, in this layout's coordinates; 0 marks
	 * an empty slot.
	 */
	final private float[] recentYs = new float[3];
	
	private OnRefreshListener refreshListener;
    private Handler handler 	   = new Handler();
    private PinnedHeaderListView listView;
    private OnTouchListener userTouchListener;
	private Scroller scroller;
    /**
     * Header height in pixels, which is also the pull distance past which a release triggers a
     * refresh.
     */
    private int headerHeight = DeviceUtils.dpToPx(50);
    // 0: normal, 1: pulled past the header (release to refresh), 2: refreshing
    private int state = 0;
    private boolean refreshable = true;
    /**
     * Y where the current pull began, or -1 when no pull is in progress.
     */
    private float startY = -1;
    private TextView statusText;
    private ImageView arrowView;
    private ImageView progressView;
    private Animation rotateUpAnimation;
    private Animation rotateDownAnimation;
    
    private AnimationDrawable refreshAnimation;
	
	public PinnedHeaderPTRListView(Context context) {
		this(context, null);
		
	}

	public PinnedHeaderPTRListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	/**
	 * The header height is read before initView, because initView sizes the header and the
	 * negative top padding from headerHeight.
	 */
	public PinnedHeaderPTRListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(
					attrs, AttrIds.Styleable.PTRListView, defStyle, 0);
			// The header height in dp, defaulting to 50.
			int headerSize = a.getInt(AttrIds.Styleable.PTRListView_header_padding, 50);
			headerHeight = DeviceUtils.dpToPx(headerSize);
			a.recycle();
		}

		initView(context, attrs);
	}
	
	public void setOnRefreshListener(OnRefreshListener listener) {
		this.refreshListener = listener;
	}
	
	/**
	 * The listener is stored instead of attached; onTouch passes it the list's events that the
	 * pull logic does not consume.
	 */
	@Override
	public void setOnTouchListener(OnTouchListener listener) {
		this.userTouchListener = listener;
	}
	
	public void setAdapter(ListAdapter adapter) {
		listView.setAdapter(adapter);
	}
	
	public void addHeaderView(View header) {
		listView.addHeaderView(header);
	}
	
	public ListView getListView() {
		return listView;
	}
	
	public void setRefreshable(boolean refreshable) {
		this.refreshable = refreshable;
	}
	
	/**
	 * Shows the spinner, slides the header fully into view and sets state 2, which makes onTouch
	 * consume every event until setRefreshComplete.
	 */
	public void setRefreshing() {
        state = 2;
        statusText.setText(R.string.pull_to_refresh_refreshing);
        arrowView.clearAnimation();
        arrowView.setVisibility(View.INVISIBLE);
        progressView.setVisibility(View.VISIBLE);
        animateHeaderTo(headerHeight);
	    startRefreshAnimation();
    }
	
	/**
	 * Clears the samples and the start point so the next gesture starts fresh, then slides the
	 * header out of view.
	 */
	public void setRefreshComplete() {
	    state = 0;
        resetRecentYs();
        startY = -1;
        arrowView.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.GONE);
        animateHeaderTo(0);
	    stopRefreshAnimation();
    }
	
	private void initView(Context context, AttributeSet attrs) {
		this.setOrientation(LinearLayout.VERTICAL);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		
		ViewGroup header = (ViewGroup) inflater.inflate(
				R.layout.refresh_header, this, false);
		statusText = (TextView) header.findViewById(R.id.pull_to_refresh_text);
        arrowView = (ImageView) header.findViewById(R.id.pull_to_refresh_image);
        progressView = (ImageView) header.findViewById(R.id.pull_to_refresh_progress);
        refreshAnimation = (AnimationDrawable) progressView.getDrawable();
        
		// The header is added before the list so it sits above it in this vertical layout.
		addView(header,  LayoutParams.FILL_PARENT, headerHeight);
		
		listView = new PinnedHeaderListView(context);
		listView.setOnTouchListener(this);
		addView(listView,  LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		listView.setDividerHeight(0);
		listView.setCacheColorHint(0);
		listView.setDivider(null);
        listView.setSelector(new ColorDrawable(0));

        rotateUpAnimation = new RotateAnimation(0.0f, -180.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateUpAnimation.setInterpolator(new LinearInterpolator());
        rotateUpAnimation.setDuration(250);
        rotateUpAnimation.setFillAfter(true);
        rotateDownAnimation = new RotateAnimation(-180.0f, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateDownAnimation.setInterpolator(new LinearInterpolator());
        rotateDownAnimation.setDuration(250);
        rotateDownAnimation.setFillAfter(true);
        // A negative top padding equal to the header height hides the header above the visible
        // area; scrolling to -y later reveals y pixels of it.
        setPadding(getPaddingLeft(), -headerHeight, getPaddingRight(), getPaddingBottom());	
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		boolean result = false;
		// While refreshing, every list touch is swallowed, so the list can neither scroll nor be
		// clicked.
		if (state == 2) {
			return true;
		}
		
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_UP:
				resetRecentYs();
				startY = -1;
				
				// On release past the header height, the view locks into refreshing and notifies
				// the listener; otherwise the header slides back out.
				if (state == 1) {
                    setRefreshing();
				    
					if (refreshListener != null) {
						refreshListener.onRefresh();
					}
				} else {
					animateHeaderTo(0);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				resetRecentYs();
				startY = -1;
				if (state == 1) {
					state = 0;
					statusText.setText(R.string.pull_to_refresh_normal);
					arrowView.clearAnimation();
				}
				animateHeaderTo(0);
				break;
			case MotionEvent.ACTION_MOVE:
				// The sample is recorded first, so the pull checks below include this event.
				recordY(ev);

				// On the first downward move with the list at its top, the start point is
				// remembered, but this event still goes to the list.
				if (canPullToRefresh() && startY == -1) {
					if (startY == -1) {
						startY = ev.getY();
					}
					return false;
				}
				
				// Once a pull has started, the header follows the finger. The event is consumed
				// while the finger is below startY and handed on once the finger moves above it.
				if (startY != -1 && !listView.isPressed()) {
					updateHeaderScroll(ev, startY);
					result = startY < ev.getY();
					return result;
				}
				break;
		}

		// Events not handled above go to the caller's listener, and its answer becomes the result.
		if (userTouchListener != null) {
			result = userTouchListener.onTouch(v, ev);
		}
		
		return result;
	}
	
	private void startRefreshAnimation() {
	    if (this.refreshAnimation != null) {
	        refreshAnimation.start();
	    }
	}
	
	private void stopRefreshAnimation() {
        if (this.refreshAnimation != null) {
            refreshAnimation.stop();
        }
	}
	
	/**
	 * Example: samples 300, 330 and 360 average to 330, so with startY 200 the header shows 130 px
	 * and a 150 px header stays in state 0. An average of 360 gives 160 px, which switches to
	 * state 1.
	 */
	private void updateHeaderScroll(MotionEvent ev, float startY) {
		float curY = averageOf(recentYs);
		int scrollY = (int) Math.max(curY - startY, 0);
		
		setHeaderScroll(scrollY);
		
		// When header is completely pulled out, prepare to release to refresh
		if (state == 0 && headerHeight < scrollY) {
			state = 1;
			statusText.setText(R.string.pull_to_refresh_release);
			
			arrowView.clearAnimation();
			arrowView.startAnimation(rotateUpAnimation);
		}
		
		// When header is no longer completely pulled out, restore the normal state
		if (state == 1 && headerHeight >= scrollY) {
		    state = 0;
			statusText.setText(R.string.pull_to_refresh_normal);
			
			arrowView.clearAnimation();
			arrowView.startAnimation(rotateDownAnimation);
		}
	}
	
	/**
	 * The content scrolls to -y, so a positive y moves the header and list down by y pixels;
	 * getHeaderScroll reads the value back the same way.
	 */
	private void setHeaderScroll(int y) {
		scrollTo(0, -y);
	}
	
	private int getHeaderScroll() {
		return -getScrollY();
	}

	/**
	 * The sum is always divided by three. A pull only starts after isPullDownGesture has required
	 * the oldest slot to be non-zero, and recordY shifts slots forward, so all three then hold
	 * real samples.
	 */
	private float averageOf(float[] array) {
		float sum = 0;
		for (int i = 0; i < 3; i++) {
			sum += array[i];
		}
		
		return sum / 3;
	}
	
	private void resetRecentYs() {
		for (int i = 0; i < 3; i++) {
			recentYs[i] = 0;
		}
	}
	
	/**
	 * Shifts the window one slot toward the front and appends the new Y. The list's top is added
	 * so the value is in this layout's coordinates rather than the list's.
	 */
	private void recordY(MotionEvent ev) {
		for(int i = 0; i < 2; i++) {
			recentYs[i] = recentYs[i+1];
		}	
		
		float curY = ev.getY();
		int listViewY = listView.getTop();
		curY += listViewY;
		recentYs[2] = curY;
	}
	
	private boolean canPullToRefresh() {
		return state != 2 &&
			   isMovingDown() && isListAtTop();
	}
	
	/**
	 * An empty list counts as being at the top. Otherwise the first item must be visible and its
	 * top must not be above listView.getTop().
	 */
	private boolean isListAtTop() {
		boolean result = true;
		
		if (listView.getCount() == 0) {
			return result;
		}
		
		if (listView.getFirstVisiblePosition() == 0) {
			View firstVisibleChild = listView.getChildAt(0);
			int curTop = firstVisibleChild.getTop();
			int listTop = listView.getTop();
			
			if (curTop < listTop) {
				result = false;
			}
		} else {
			result = false;
		}
		
		return result;
	}
	
	private boolean isMovingDown() {
		return isPullDownGesture(0, 2);
	}
	
	/**
	 * Compares the oldest and newest samples: a pull needs more than 5 px of travel and a rising
	 * Y. Example: 100 then 108 is a pull, 100 then 104 is too small, and 108 then 100 moves up.
	 */
	private boolean isPullDownGesture(int firstIndex, int lastIndex) {
		// First check if we're supposed to be doing gestures at all
		if (!refreshable) {
			return false;
		}

		// Check that none of the moves are 0
		if (recentYs[firstIndex] == 0 || recentYs[lastIndex] == 0) {
			return false;
		}
		
		// Check that there has been some sufficient vertical movement
		if (Math.abs(recentYs[firstIndex] - recentYs[lastIndex]) > 5) {
			// Finally check the direction of the movement
			return recentYs[firstIndex] < recentYs[lastIndex];
		}
		
		return false;
	}
	
	/**
	 * Any running scroller is stopped and its callbacks removed first, so two animations don't
	 * race to set the scroll; the new one starts from the current header scroll.
	 */
	private void animateHeaderTo(int y) {
		if (scroller != null) {
			scroller.stop();
			handler.removeCallbacks(scroller);
		}
		
		scroller = new Scroller(handler, getHeaderScroll(), y);
		handler.post(scroller);
	}
	
	/**
	 * Animates the header scroll from fromY to toY over 190 ms with an accelerate-decelerate
	 * curve, posting itself on the handler about every 16 ms.
	 */
	private final class Scroller implements Runnable {
		private final Interpolator interpolator;
		private final Handler handler;
		private final int fromY;
		private final int toY;
		
		private boolean running;
		private long startTime;
		private int curY;
		
		public Scroller(Handler handler, int fromY, int toY) {
			super();
			this.running = true;
			this.startTime = -1;
			this.curY = -1;
			this.handler = handler;
			this.fromY = fromY;
			this.toY = toY;
			this.interpolator = new AccelerateDecelerateInterpolator();
		}

		@Override
		public void run() {
			// The first run only records the start time; movement begins on the next frame.
			if (startTime == -1) {
				startTime = System.currentTimeMillis();
			} else  {
				// Elapsed time is scaled to 0..1000 over 190 ms. Example: at 95 ms the value is
				// 500 and the curve gives 0.5, so going from 0 to 150 the scroll is at 75.
				long normalizedTime = (1000 * (System.currentTimeMillis() - startTime)) /
										190;
				normalizedTime = Math.max(Math.min(normalizedTime, 1000), 0);

				/*
				 * This works on the math that the interpolator from
				 * 0 to 1, the current time in its domain, and the total
				 * time for the interpolate in milliseconds is equivalent
				 * to the current change of value and the total change of
				 * value.
				 */
				int deltaY = Math.round(
						(fromY - toY) * interpolator.getInterpolation(normalizedTime / 1000f));
				curY = fromY - deltaY;
				setHeaderScroll(curY);
			}
			
			// If we're not at the target Y, keep going...
			if (running && toY != curY) {
				handler.postDelayed(this, 16);
			}
		}

		public void stop() {
			running = false;
			handler.removeCallbacks(this);
		}
	}
	
	
	// -- following is some extension of PinnedHeaderListView. --
	public void setOnItemClickListener(PinnedHeaderListView.OnItemClickListener listener) {
		listView.setOnItemClickListener(listener);
	}
	
	public void setDividerHeight(int height) {
		listView.setDividerHeight(height);
	}
	
	public void setDivider(Drawable divider) {
		listView.setDivider(divider);
	}
}
