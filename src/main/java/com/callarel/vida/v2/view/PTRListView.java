/*
 * Wraps a ListView under a refresh header inside a vertical LinearLayout. A negative top padding
 * equal to the header height hides the header, and scrolling this layout by a negative amount
 * reveals it. onTouch watches the list's own touch events. Once the list is at its top and the
 * finger moves down, it records a start point, pulls the header into view, and switches between
 * idle and release around the header height. Lifting in the release state enters refreshing and
 * calls the refresh listener, which must later call setRefreshComplete. ScrollRunnable eases every
 * header movement on the main-thread handler.
 */
package com.callarel.vida.v2.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.callarel.util.DeviceUtils;
import com.callarel.vida.AttrIds;
import com.callarel.vida.R;

/**
 * 支持下拉刷新的ListView
 *
 */
public class PTRListView extends LinearLayout implements View.OnTouchListener{
	
	public interface OnRefreshListener{
		public void onRefresh();
	}
	
	/**
	 * The last three Y samples, oldest first, in this layout's coordinates; a zero marks a slot
	 * not yet filled since the last clear.
	 */
	private final float[] recentYs = new float[3];
	private final static int STATE_IDLE = 0;
	private final static int STATE_RELEASE =1;
	private final static int STATE_REFRESHING=2;
	
	private int headerHeight=DeviceUtils.dpToPx(44);
	/**
	 * Goes from idle to release when the pull passes headerHeight, to refreshing on release or
	 * setRefreshing, and back to idle through setRefreshComplete or a shorter pull.
	 */
	private int state=STATE_IDLE;
	
	private boolean canRefresh=true;
	/**
	 * Y where the current pull began, or -1 when no pull is in progress.
	 */
	private float downY=-1;
	private Handler handler=new Handler();
	private OnRefreshListener refreshListener;
	private OnTouchListener touchListener;
	private ScrollRunnable scrollRunnable;
	
	private ListView listView;
	private ImageView arrow;
	private ImageView progress;
	private TextView label;
	private AnimationDrawable progressDrawable;
	private Animation flipUp;
	private Animation flipDown;
	
	public void setOnRefreshListener(OnRefreshListener listener){
		this.refreshListener=listener;
	}
	
	/**
	 * Stores the listener instead of attaching it to this layout; onTouch calls it with the list
	 * events it does not end early.
	 */
	@Override
	public void setOnTouchListener(OnTouchListener onTouchListener) {
		this.touchListener = onTouchListener;
	}

	public void setAdapter(ListAdapter adapter){
		listView.setAdapter(adapter);
	}
	
	public void addHeaderView(View view){
		listView.addHeaderView(view);
	}
	
	public void addFooterView(View view){
		listView.addFooterView(view);
	}
	
	public ListView getListView(){
		return listView;
	}
	
	public void setRefreshable(boolean refreshable){
		this.canRefresh=refreshable;
	}
	
	/**
	 * Also usable without a gesture. It slides the header fully into view, and while in this state
	 * onTouch consumes every list touch.
	 */
	public void setRefreshing(){
		state=STATE_REFRESHING;
		label.setText(R.string.pull_to_refresh_refreshing);
		arrow.clearAnimation();
		arrow.setVisibility(View.INVISIBLE);
		progress.setVisibility(View.VISIBLE);
		animateHeaderTo(headerHeight);
		startLoadingAnimation();
	}
	
	/**
	 * Resets the gesture tracking as well as the state, so the next pull starts from fresh
	 * samples.
	 */
	public void setRefreshComplete(){
		state=STATE_IDLE;
		clearRecentYs();
		downY=-1;
		arrow.setVisibility(View.VISIBLE);
		progress.setVisibility(View.GONE);
		animateHeaderTo(0);
		stopLoadingAnimation();
	}
	
	public PTRListView(Context context) {
		this(context,null);
	}
	
	public PTRListView(Context context, AttributeSet attr){
		this(context,attr,0);
	}
	
	public PTRListView(Context context, AttributeSet attrs, int def) {
		super(context, attrs);
		
		if (attrs != null) {
			TypedArray styledAttr = context.obtainStyledAttributes(attrs, AttrIds.Styleable.PTRListView, def, 0);
			// The attribute is read as a plain number of dp, defaulting to 44.
			int height = styledAttr.getInt(AttrIds.Styleable.PTRListView_header_padding, 44);
			headerHeight = DeviceUtils.dpToPx(height);
			styledAttr.recycle();
		}
		
		initViews(context, attrs);
	}
	
	private void initViews(Context context, AttributeSet attrs){
		setOrientation(LinearLayout.VERTICAL);
		ViewGroup header=(ViewGroup)LayoutInflater.from(context).inflate(R.layout.refresh_header, this, false);
		label=(TextView)header.findViewById(R.id.pull_to_refresh_text);
		arrow=(ImageView)header.findViewById(R.id.pull_to_refresh_image);
		progress=(ImageView)header.findViewById(R.id.pull_to_refresh_progress);
		progressDrawable=(AnimationDrawable)progress.getDrawable();
		addView(header, ViewGroup.LayoutParams.MATCH_PARENT, headerHeight);
		
		listView = new ListView(context);
		listView.setOnTouchListener(this);
		addView(listView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        listView.setDividerHeight(0);
        listView.setCacheColorHint(0);
        listView.setDivider(null);
        listView.setSelector(new ColorDrawable(0));
		
		flipUp = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		flipUp.setInterpolator(new LinearInterpolator());
		flipUp.setDuration(250);
		flipUp.setFillAfter(true);
		flipDown = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		flipDown.setInterpolator(new LinearInterpolator());
		flipDown.setDuration(250);
		flipDown.setFillAfter(true);
		// The negative top padding pushes the header above the visible area; setHeaderScroll
		// reveals it.
		setPadding(getPaddingLeft(), -headerHeight, getPaddingRight(), getPaddingBottom());
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// During a refresh all list touches are consumed, so the list cannot scroll or be tapped
		// until setRefreshComplete.
		if (state == STATE_REFRESHING) {
			return true;
		}
		boolean ret = false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			recordY(event);
			// The first move that looks like a downward pull at the top only records the start Y
			// and returns false, leaving that event to the list.
			if (isPullingDown()&&(downY==-1)) {
				if (downY==-1) {
					downY=event.getY();
				}
				return false;
			}
			// After a start exists, the header follows the finger. Returning true while the finger
			// is below the start keeps the list from scrolling along. These early returns skip the
			// outside touch listener.
			if ((downY!=-1)&&(!listView.isPressed())) {
				updateHeader(event,downY);
				if (downY<event.getY()) {
					ret=true;
				}
				return ret;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			// The gesture was taken away, so the header slides back without refreshing.
			clearRecentYs();
			downY=-1;
			if (state == STATE_RELEASE) {
				state=STATE_IDLE;
				label.setText(R.string.pull_to_refresh_normal);
				arrow.clearAnimation();
			}
			animateHeaderTo(0);
			break;
		case MotionEvent.ACTION_UP:
			clearRecentYs();
			downY=-1;
			// Releasing past the threshold starts refreshing; any shorter pull just slides the
			// header back.
			if (state == STATE_RELEASE) {
				setRefreshing();
				if (refreshListener != null) {
					refreshListener.onRefresh();
				}
			}
			else {
				animateHeaderTo(0);
			}
			break;
		}
		
		if (touchListener != null) {
			ret = touchListener.onTouch(v, event);
		}
		return ret;
	}
	
	private void startLoadingAnimation(){
		if (progressDrawable!=null) {
			progressDrawable.start();
		}
	}
	
	private void stopLoadingAnimation(){
		if (progressDrawable!=null) {
			progressDrawable.stop();
		}
	}
	
	/**
	 * The pull distance uses the average of the last three samples, which smooths jitter. For
	 * example, a start Y of 100 and an average of 190 give 90px. That exceeds a 44dp header at
	 * density 2 (88px), so the state becomes STATE_RELEASE.
	 */
	private void updateHeader(MotionEvent event,float firstDownY){
		float y=average(recentYs);
		int headerScroll=(int)Math.max(y-firstDownY, 0);
		setHeaderScroll(headerScroll);
		if ((state==STATE_IDLE)&&(headerHeight<headerScroll)) {
			state=STATE_RELEASE;
			label.setText(R.string.pull_to_refresh_release);
			arrow.clearAnimation();
			arrow.startAnimation(flipUp);
		}
		if ((state==STATE_RELEASE)&&(headerHeight>=headerScroll)) {
			state=STATE_IDLE;
			label.setText(R.string.pull_to_refresh_normal);
			arrow.clearAnimation();
			arrow.startAnimation(flipDown);
		}
	}
	
	/**
	 * Scrolls by the negative distance, so a positive y reveals y pixels of the header;
	 * getHeaderScroll reverses the sign.
	 */
	private void setHeaderScroll(int y){
		scrollTo(0, -y);
	}
	
	private int getHeaderScroll() {
		return -getScrollY();
	}
	
	private float average(float[] s) {
		float acc = 0;
		for (int i = 0; i < 3; i++) {
			acc += s[i];
		}
		return acc / 3f;
	}
	
	private void clearRecentYs(){
		for (int i = 0; i < 3; i++) {
			recentYs[i]=0;
		}
	}
	
	/**
	 * Shifts the samples left and stores the newest at index 2, offset by the list's top.
	 */
	private void recordY(MotionEvent event){
		for (int i = 0; i < 2; i++) {
			recentYs[i]=recentYs[i+1];
		}
		recentYs[2]=event.getY()+listView.getTop();
	}
	
	private boolean isPullingDown(){
		return (state!=STATE_REFRESHING)&&isMovingDown()&&isAtTop();
	}
	
	/**
	 * An empty list counts as being at the top; otherwise the first item must be visible with its
	 * top not above the list's top.
	 */
	private boolean isAtTop(){
		if (listView.getCount()==0) {
			return true;
		}
		else if (listView.getFirstVisiblePosition()==0) {
			return listView.getChildAt(0).getTop()>=listView.getTop();
		}
		return false;
	}
	
	private boolean isMovingDown(){
		return isSwipeDown(0, 2);
	}
	
	/**
	 * Needs both samples filled, a gap over 5px and a growing Y. For samples 100, 104 and 108,
	 * index 0 against index 2 gives a gap of 8 and 100 < 108, so the finger is moving down.
	 * canRefresh set to false blocks every pull.
	 */
	private boolean isSwipeDown(int index1,int index2){
		return canRefresh&&(recentYs[index1]!=0)&&(recentYs[index2]!=0)&&(Math.abs(recentYs[index1]-recentYs[index2])>5)&&(recentYs[index1]<recentYs[index2]);
	}
	
	/**
	 * Cancels any scroll in progress so two runnables do not fight, then starts the new one from
	 * the current header position.
	 */
	private void animateHeaderTo(int finalHeaderScroll){
        if (scrollRunnable!=null) {
        	scrollRunnable.cancel();
        	handler.removeCallbacks(scrollRunnable);
		}
        scrollRunnable=new ScrollRunnable(handler, getHeaderScroll(), finalHeaderScroll);
        handler.post(scrollRunnable);
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener){
		listView.setOnItemClickListener(onItemClickListener);
	}
	
	/**
	 * set the height of the dividers
	 * @param height divider height of this list
	 */
	public void setDividerHeight(int height){
		listView.setDividerHeight(height);
	}
	
	private final class ScrollRunnable implements Runnable{
		
		private boolean mRunning = true;
		private long mStartTime = -1;
		private int mLastYScroll = -1;
        private final int mToY;
        private final int mStartYScroll;
        private final Interpolator mInterpolator;
        private final Handler handler;
        private final int duration = 190;
        
		public ScrollRunnable(Handler handler,int startYScroll,int toY){
			this.handler=handler;
			this.mStartYScroll = startYScroll;
			this.mToY = toY;
			this.mInterpolator = new AccelerateDecelerateInterpolator();
		}
		
		@Override
		public void run() {
			// The first run only records the start time, so movement begins on the next frame.
			long now = System.currentTimeMillis();
			if (mStartTime == -1) {
				mStartTime = now;
			} 
			else {
				// Localize the members
				final int duration = this.duration;
				// Elapsed time is scaled to 0..1000 over 190ms. Going from 88 to 0, after 95ms the
				// value is 500, the interpolator gives 0.5, deltaY is 44 and the scroll becomes
				// 44. At 1000 it lands exactly on the target.
				long normalizedTime = (1000 * (now - mStartTime)) / duration;
				normalizedTime = Math.max(Math.min(normalizedTime, 1000), 0);
				final int deltaY = Math.round((mStartYScroll - mToY) * mInterpolator.getInterpolation(normalizedTime / 1000f));
				mLastYScroll = mStartYScroll - deltaY;
				setHeaderScroll(mLastYScroll);
			}
			// Reposts about every 16ms until it reaches the target or is cancelled.
			if (mRunning && mToY != mLastYScroll) {
				handler.postDelayed(this, 16);
			}
		}
		
		public void cancel() {
			mRunning = false;
			handler.removeCallbacks(this);
		}
	}
}
