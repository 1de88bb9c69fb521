/*
 * Transparent layer that keeps an ordered list of overlays (adorners), lays each over the full
 * view, draws them in list order and shows or hides them together. Touches go to the adorners
 * first; a touch none of them takes shows the controls, which hide again 5 seconds later.
 * setFilter swaps in the overlays of a new filter, and CameraActivity calls setRotation and
 * removeFilterAdorners as the device turns or the activity pauses.
 */
package com.callarel.camera;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.callarel.camera.control.BaseOverlay;
import com.callarel.camera.filter.Effect;
import com.callarel.vida.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Transparent layer that hosts the adorners of the current filter and shows or hides them on touch.
 */
@SuppressLint("ViewConstructor")
public class CameraControlView extends RelativeLayout {
	/**
	 * Starts false, so the hideControls call in initView only sets the flag.
	 */
	private volatile boolean controlsVisible;
	private List<BaseOverlay> adorners;
	private Effect currentFilter;
	private CameraActivity cameraActivity;
	
	private Runnable hideRunnable = new Runnable(){
		@Override
		public void run() {
			hideControls();			
		}};
	public CameraControlView(CameraActivity context) {
		super(context);
		cameraActivity = context;
		initView();
	}
	
	protected void initView(){
		setBackgroundResource(R.color.transparent);
		setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The first adorner that takes the event stops the loop, so later adorners do not
				// see it; the listener returns true in every case.
				boolean isControlDown = false;
				for(BaseOverlay adorner:adorners){
					if(adorner.onTouch(event))
					{
						isControlDown=true;
						break;
					}
				}
				if(!isControlDown)
					showControls();
				return true;				
			}});
		adorners = new ArrayList<BaseOverlay>();
		
		hideControls();		
	}
	public void addAdorner(BaseOverlay adorner){
		addAdornerAt(adorner,false);
	}
	public void addAdornerAt(BaseOverlay adorner, boolean addInBottom){
		if(adorner!=null)
		{
			adorner.attach(this);
			// Bottom adorners go to index 0 and are drawn first in onDraw, so they sit beneath the
			// rest; a new adorner takes the current shown or hidden state.
			if(addInBottom)
				adorners.add(0, adorner);
			else
				adorners.add(adorner);
			if(controlsVisible)
				adorner.show();
			else
				adorner.hide();
		}
	}
	public void removeAdorner(BaseOverlay adorner)
	{
		if(adorner!=null)
		{
			adorner.detach(this);
			adorners.remove(adorner);
		}
	}
	public synchronized void showControls(){
		if(!controlsVisible)
		{
			for(BaseOverlay adorner:adorners)
				adorner.show();
			invalidate();
		}
		controlsVisible = true;
		// Each call restarts the 5000 ms auto-hide timer, so repeated touches keep the controls
		// up.
		removeCallbacks(hideRunnable);
		postDelayed(hideRunnable, 5000l);
	}
	public synchronized void hideControls(){
		if(controlsVisible)
		{
			for(BaseOverlay adorner:adorners)
				adorner.hide();			
			invalidate();
		}
		controlsVisible = false;
	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		for (BaseOverlay adorner : adorners) 
			adorner.layout(0, 0, r-l, b-t);
	}
	public void refreshAdorners() {
		// Posted, so the resets run on the view's UI thread.
		post(new Runnable() {

			@Override
			public void run() {
				for (BaseOverlay adorner : adorners) 
					adorner.reset();
			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for(BaseOverlay adorner:adorners)
			adorner.draw(canvas);
	}

	/**
	 * Sets the current filter of the overlay
	 * 
	 * @param filter
	 */
	public void setFilter(Effect filter) {
		// The filter must be non-null, since createOverlays is called on it before any null check.
		// The old filter's adorners are removed first.
		removeFilterAdorners();
		BaseOverlay[] new_adorners = filter.createOverlays(getContext());
		for(BaseOverlay overlay: new_adorners)
		{
			addAdornerAt(overlay, true);
		}
		requestLayout();
		invalidate();
		// The previous filter is resumed and the new one paused.
		if (currentFilter!=null)
			currentFilter.resume();
		currentFilter = filter;
		if (currentFilter!=null)
			currentFilter.pause();
	}

	public void removeFilterAdorners(){
		//remove the adorners of the current filter
		if (currentFilter!=null){
			BaseOverlay[] new_adorners = currentFilter.createOverlays(getContext());
			for(BaseOverlay overlay: new_adorners)
			{
				//make sure that what we are removing here is what we created
				if( overlay.getControlView()!=null && overlay.getControlView().equals(this) )
					removeAdorner(overlay);
			}
		}
	}
	public void redrawActivity(){
		cameraActivity.invalidateAndRedraw();
	}

	public void setLuxRank(int luxRank) {
		for(BaseOverlay adorner: adorners)
			adorner.setRank(luxRank);
	}

	public void setRotation(int orientation) {
		for(BaseOverlay adorner: adorners)
			adorner.setRotation(orientation);
	}
	
	
}
