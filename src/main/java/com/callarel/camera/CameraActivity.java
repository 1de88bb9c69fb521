/*
 * Runs the full-screen camera screen and switches it between live preview and a loaded photo. It
 * stacks the preview, GL render, weather, control, activity-filter and message layers in one
 * container. The state field drives the switch: showPreview and loadPhoto set it, and onResume,
 * onKeyDown and the sensor handler read it to decide whether the camera resumes, which controller
 * gets keys and whether focus may be reset. Accelerometer readings become a 0/90/180/270
 * orientation for the controls and a still-after-motion signal that resets focus.
 */
package com.callarel.camera;

import android.app.ActivityManager;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.callarel.app.BaseActivity;
import com.callarel.app.DeviceInfo;
import com.callarel.camera.filter.Effect;
import com.callarel.debug.DebugLogger;
import com.callarel.util.DeviceUtils;
import com.callarel.util.MessageUtils;
import com.callarel.vida.NormalPrefs;
import com.callarel.vida.R;
import com.callarel.vida.VidaApp;
import com.callarel.vida.media.ActivityFilterManager;
import com.callarel.vida.media.ErrorCallback;

import java.util.List;

public class CameraActivity extends BaseActivity implements SensorEventListener {
	
	/**
	 * Written by showPreview and loadPhoto and read by the lifecycle, key and sensor methods;
	 * volatile so that a write on one thread is seen by readers on another.
	 */
	private volatile CameraPhase state;
	/**
	 * Stays false unless the launching intent carries a requireUpload extra.
	 */
	protected boolean requireUpload;
	
	/**
	 * Nulled in onDestroy; redraw, onPause and onResume check for null before using it.
	 */
	CameraGLView glView = null;
	/**
	 * Only created on SDK levels below 14, where the preview is not texture based; it stays null
	 * otherwise.
	 */
	CameraView cameraView = null;
	
	/**
	 * Only created when the texture preview is used (SDK 14 and up).
	 */
	SurfaceTextureHolder surfaceTextureHolder;
	CameraBarController previewController;
	CameraControlView controlView = null;
	CameraActivityView activityView = null;
	CameraActivityMessageView messageView = null;
	PostCaptureBar photoController;
	CameraFilterPanel filterController;
	CameraWeather weatherView;	
	RelativeLayout shutterCover = null;
	
	//sensor manager for orientation detection
	private SensorManager sensorManager;
	/**
	 * The default accelerometer; onSensorChanged ignores events from any other sensor by comparing
	 * against this instance.
	 */
	private Sensor accelerometer;
	//previous x,y,z	
	private float lastX;
	private float lastY;
	private float lastZ;
	/**
	 * Movement summed since the last focus reset; a reset needs more than 10.
	 */
	private float motionDistance = 0;
	/**
	 * Milliseconds the device has stayed still; any event that counts as motion sets it back to
	 * zero.
	 */
	private long stillDuration = 0;
	/**
	 * Sensor timestamp of the previous event in nanoseconds, zero before the first event.
	 */
	private long lastTimestamp = 0;
	//The current orientation of the device
	int orientation =0;
		
	/**
	 * Set once in initViews from the SDK level; it chooses between SurfaceTextureHolder and
	 * CameraView.
	 */
	private boolean texturePreview;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setScreenBrightness(0.9f);		
		setContentView(R.layout.camera);
		
		// The controllers are built before initViews, which calls their setup methods and may
		// already load a photo through them.
		previewController = new CameraBarController(this);
		photoController = new PostCaptureBar(this);
		filterController = new CameraFilterPanel(this);
		// The requested filter is handed to the panel before its bar is set up in initViews.
		if(getIntent().hasExtra("filterName")){
			//the preferred filter to show
			filterController.setPendingFilter(getIntent().getExtras().getString("filterName"));			
		}
		if(getIntent().hasExtra("requireUpload")){
			requireUpload = getIntent().getBooleanExtra("requireUpload", false);
		}
		initViews();
	}
	boolean usesTexturePreview(){
		return texturePreview;
	}
	public List<Effect> getFilters() {
		return filterController.filters;
	}
	private void initViews() {		
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		
		ActivityManager actManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo(); 
		actManager.getMemoryInfo(memInfo); 
		
		
		// The preview container fills the screen except for a 53 dp strip at the bottom; the
		// shutter cover below uses the same margin.
		RelativeLayout.LayoutParams previewlayout = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);		
		previewlayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		previewlayout.bottomMargin= DeviceUtils.dpToPxAdjusted(53);
		FrameLayout previewContainer = (FrameLayout)findViewById(R.id.preview);
		previewContainer.setLayoutParams(previewlayout);
		if(DeviceInfo.sdkVersion>=14)
			texturePreview= true;
		else
			texturePreview= false;
		if(usesTexturePreview()){
			surfaceTextureHolder = new SurfaceTextureHolder();
		}
		else {
			// On older SDKs the camera draws into its own view, added first so that every later
			// layer sits above it.
			cameraView = new CameraView(this);
			previewContainer.addView(cameraView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)); 			
			if (cameraView != null)
				cameraView.setSaveResourceMode(true);
		}
		// Layers added after this one are drawn on top of it in order: weather, controls, activity
		// filters, messages.
		glView = new CameraGLView(this);
		previewContainer.addView(glView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		weatherView=new CameraWeather(this);
		previewContainer.addView(weatherView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		RelativeLayout.LayoutParams shutterLayout = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);		
		shutterLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		shutterLayout.bottomMargin = DeviceUtils.dpToPxAdjusted(53);
		shutterCover = (RelativeLayout) findViewById(R.id.shutter_cover);
		shutterCover.setLayoutParams(shutterLayout);
		shutterCover.setVisibility(View.INVISIBLE);
		
		RelativeLayout.LayoutParams shutterIconLayout = new RelativeLayout.LayoutParams(
				DeviceUtils.dpToPxAdjusted(20),
				DeviceUtils.dpToPxAdjusted(20));
		shutterIconLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
		// The progress spinner is a 20 dp square centered on the shutter cover.
		ProgressBar progBar = (ProgressBar) findViewById(R.id.shutter_cover_progress);
		progBar.setLayoutParams(shutterIconLayout);
		controlView = new CameraControlView(this);
		previewContainer.addView(controlView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		activityView = new CameraActivityView(this);
		activityView.setVisibility(View.INVISIBLE);
		previewContainer.addView(activityView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		messageView = new CameraActivityMessageView(this);
		messageView.setVisibility(View.INVISIBLE);
		FrameLayout.LayoutParams messageLayout = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		previewContainer.addView(messageView, messageLayout );
				
		previewController.setupViews();
		photoController.setupViews();
		filterController.setupFilterBar();
		// A data Uri in the launching intent opens straight into post-capture with that photo;
		// otherwise live preview starts.
		Uri data = getIntent().getData();
		if(data!=null){
			//preset one photo on
			loadPhoto(data,true);
		}
		else
			showPreview();
		// Filters are passed on only when the manager already holds a list.
		showActivityFilter();
	}
	void showPreview(){
		// The state is set on the calling thread at once, so later checks see preview even before
		// the posted UI changes run.
		state = CameraPhase.CAMERA_PREVIEW;
		runOnUiThread(new Runnable(){
			public void run(){
				
				photoController.hide();
				previewController.attachListeners();
				controlView.hideControls();
				// The bar's visibility follows the saved preference; the second argument is false
				// here and true in loadPhoto.
				if(NormalPrefs.isCameraBarVisible())
					filterController.setFilterBarVisible(true, false);
				else
					filterController.setFilterBarVisible(false, false);
			}
		});
	}
	/**
	 * Switches to post-capture. A picked photo (pickPhoto true) gets FLIP180 for the frame and
	 * texture maps and zoom 0. A captured one copies the preview's current rotations and zoom, so
	 * the photo matches what was shown. The listener swap runs on the UI thread; the load starts
	 * on the calling thread.
	 */
	void loadPhoto(Uri uri, boolean pickPhoto) {
		previewController.hideGuide(false);
		state = CameraPhase.CAMERA_POST;
		if (pickPhoto) {			
			photoController.setFrameMap(CameraTransform.Rotation.FLIP180);
			photoController.setTextureMap(CameraTransform.Rotation.FLIP180);
			photoController.setZoom(0); //reset everything.
		} else {
			photoController.setFrameMap(previewController.getFrameRotation());
			photoController.setTextureMap(previewController.getFlipRotation());
			photoController.setZoom(previewController.getZoom());
		}
		runOnUiThread(new Runnable(){
			public void run(){
				previewController.detachListeners();
				photoController.show();
			}
		});
		// Exceptions thrown by the load are logged and dropped; the filter bar is still shown
		// afterwards.
		try{
			photoController.loadPhoto(uri,new ErrorCallback<Void>() {
				@Override
				public void onError(Void reference, Throwable t) {
					//show the controls once the photo is loaded
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							controlView.showControls();							
						}});
				}});			
		}
		catch(Exception ex){	
			DebugLogger.logError(this.getClass(), "open photo error", ex);
		}
		filterController.setFilterBarVisible(true,true);
	}
	CameraPhase getState(){
		return state;
	}
	void refresh() {
		redraw(null);
	}
	/**
	 * Does nothing until the GL surface exists. The callback is registered before requestRender so
	 * that it is in place for the frame this request triggers; a null callback leaves any pending
	 * one as it is.
	 */
	void redraw(ErrorCallback<Object> onRenderFinished) {
		if (glView!=null && glView.glSurfaceView != null) {
			if(onRenderFinished!=null)
				glView.renderer.setPendingCallback(onRenderFinished);
			glView.glSurfaceView.requestRender();
		}
	}
	/**
	 * Redraws both the adorner layer and the GL frame.
	 */
	void invalidateAndRedraw(){
		controlView.invalidate();
		refresh();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 loads a gallery pick as a picked photo, and request 3 passes an OK result back
		// to this activity's caller and closes it; every result then also reaches super.
		switch (requestCode){
		case 1: //photo picked from the gallery
			switch(resultCode){
			case RESULT_OK:
				try{
					// A null data intent throws here and ends in the error toast instead of a
					// load.
					Uri dataUri = data.getData();
					loadPhoto(dataUri,true);
				}
				catch (Exception gallEx){
					MessageUtils.showToast(R.string.error_gallery);
					DebugLogger.logError(this.getClass(), "check gallery photo", gallEx);
				}
			}
			break;
		case 3: //forward the result and close the camera
			if(resultCode == RESULT_OK)
				{
					setResult(RESULT_OK,data);
					finish();
				}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	void toggleFilterBar(){
		filterController.toggleFilterBar();
	}
	void onFilterBarVisibilityChanged(boolean visible){		
		previewController.setFilterVisible(visible);
		photoController.setFilterIconSelected(visible);
	}
	void applyFilter(Effect new_filter) {		
		if(controlView!=null){
			controlView.setFilter(new_filter);
		}
		invalidateAndRedraw();
	}
	void showActivityFilter() {
		if(ActivityFilterManager.getInstance().filters!=null)
			activityView.setFilters(ActivityFilterManager.getInstance().filters);
	}
	@Override
	public void onPause() {
		super.onPause();
		if(glView!=null)
			glView.pauseRendering();		
		photoController.stopPlayback();
		
		previewController.onPausePreview();
		filterController.onFilterPanelShown();
		controlView.removeFilterAdorners();
		sensorManager.unregisterListener(this);
	}
	@Override
	public void onResume() {
		super.onResume();		
		//skip when the activity is finishing
		if(!isFinishing()){
			VidaApp.getLocationTracker().refreshLocation();
			if(glView!=null)
				glView.resumeRendering();
			previewController.onResume();
			// Only the CameraView path resumes the camera here, and only in preview state; in
			// post-capture the camera stays off.
			if(state== CameraPhase.CAMERA_PREVIEW)
			{
				if(cameraView!=null)
					cameraView.resumeCamera();
			}
			// Registered here and unregistered in onPause, so the listener runs only while the
			// activity is resumed.
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
			filterController.restoreFilterSelection();			
		}
	}
	@Override	
	protected void onDestroy(){
		super.onDestroy();
		photoController.onPaused();
		glView = null;
		cameraView = null;
		sensorManager.unregisterListener(this);
		sensorManager = null;
		accelerometer = null;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Maps the gravity direction to an orientation and watches for the device settling after
	 * movement. x is negated before atan2, which returns radians in -π..π, and the four bands
	 * split at ±0.75 and ±2.25. Example: x=0, y=9.8 gives about 1.57, inside 0.75..2.25, so
	 * orientation 0; a raw x of -9.8 becomes 9.8, and with y=0 gives 0, so 270.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		//listen to the main orientation sensor only
		if(event.sensor == accelerometer){
			  int newOrientation = 0;
			  float x = -event.values[SensorManager.DATA_X];
		      float y = event.values[SensorManager.DATA_Y];
		      float z = event.values[SensorManager.DATA_Z];
		      double angleXY = Math.atan2(y,x);
		      //x,y,z is from center
		      if ( angleXY >=-2.25  && angleXY <=-0.75) newOrientation = 180;
		      else if (angleXY >=-0.75   && angleXY <=0.75) newOrientation = 270; 
		      else if (angleXY >=0.75 && angleXY <=2.25) newOrientation =  0;
		      else if (angleXY >=2.25 || angleXY <=-2.25) newOrientation = 90;
		      //reset focus if user move a lot and then hold on for more than 1 s
		      float distance = Math.abs(lastX-x)+Math.abs(lastY-y)+Math.abs(lastZ-z);
		      // Distance is the summed absolute change from the previous reading. Below 1, the
		      // elapsed time is added in ms (nanosecond timestamps divided by 10^6): events
		      // 200000000 ns apart add 200. On the first event the previous values are zero, so a
		      // device at rest reads about 9.8 and counts as motion.
		      if (distance < 1 ) {
		    	  //< 1 mean relatively still
		    	  //add up timer's duration
		    	  stillDuration += (event.timestamp-lastTimestamp)/1000000;
		      }
		      else {
		    	  stillDuration = 0;
		    	  motionDistance += distance;
		    	  
		      }
		      // Focus resets only when more than 10 of motion is followed by over 1000 ms of
		      // stillness, and only in preview. Outside preview both counters keep their values,
		      // so the reset can fire once preview returns. Zeroing motionDistance means another
		      // 10 of motion is needed before the next reset.
		      if (motionDistance > 10 && stillDuration > 1000){
		    	  //it 's stable after a lot of motion
		    	  if(state == CameraPhase.CAMERA_PREVIEW){
		    		  previewController.resetFocus();
		    		  motionDistance = 0;
		    	  }
		      }
		      
		      lastX = x;
		      lastY = y;
		      lastZ = z;
		      lastTimestamp = event.timestamp;
		      // The controls are rotated only when the band changes, not on every event.
		      if(newOrientation!=orientation){
		    	  orientation = newOrientation;
		    	  updateOrientation();
		      }
		     
		}
	}

	public int getOrientation() {
		return orientation;
	}
	private void updateOrientation() {
		//older versions don't rotate the controls
		if (DeviceInfo.sdkVersion>10){
			previewController.updateIconRotation();
			controlView.setRotation(orientation);
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
       switch (item.getItemId()) {
       // The first menu item closes the camera; super still runs afterwards.
       case Menu.FIRST +0:
    	   finish();   
    	   break;
       }
       return super.onOptionsItemSelected(item);
    }

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(state){
		case CAMERA_PREVIEW:
			if(previewController.handleKeyEvent(keyCode, event))
				return true;
			//not handled by the preview, fall through to the photo controller
		case CAMERA_POST:
			// In post-capture, or when the preview did not handle the key, the post-capture bar
			// gets it; unhandled keys go to super.
			if(photoController.onKey(keyCode, event))
				return true;
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void finish() {
		super.finish();
	}
}
