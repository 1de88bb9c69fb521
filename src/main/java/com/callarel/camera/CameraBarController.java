/*
 * Runs the camera screen's bottom bar and its overlays. setupViews looks up, sizes and wires the
 * back, shutter, filter and gallery views, creates one CameraController, attaches it to whichever
 * preview surface the activity uses, and builds every overlay control around that controller.
 * attachListeners shows the bar, registers the overlays as adorners, mutes the ring and system
 * streams and then runs onPreviewReady; detachListeners undoes this and closes the camera. Capture
 * starts from the shutter button or hardware keys, passes checkLoggedIn and takePhotoOrWarn, and
 * ends in onShutterReady and onPictureTaken. setupViews must run first, because the other methods
 * dereference the fields it assigns without null checks, except resetFocus.
 */
package com.callarel.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.callarel.app.DeviceInfo;
import com.callarel.camera.control.CameraSwitchControl;
import com.callarel.camera.control.DebugInfoOverlay;
import com.callarel.camera.control.FlashOverlay;
import com.callarel.camera.control.FocusOverlay;
import com.callarel.camera.control.TouchPositionOverlay;
import com.callarel.camera.control.ZoomBarControl;
import com.callarel.debug.DebugLogger;
import com.callarel.util.DeviceUtils;
import com.callarel.util.MessageUtils;
import com.callarel.vida.R;
import com.callarel.vida.VidaApp;
import com.callarel.vida.media.ErrorCallback;
import com.callarel.vida.media.PhotoExporter;
import com.callarel.vida.v2.config.SessionStore;

/**
 * The activity field used throughout comes from CameraComponent through the super constructor.
 */
class CameraBarController extends CameraComponent {

	private ImageButton takeButton = null;
	private ImageButton backButton = null;
	private ImageButton galleryButton = null;
	private ImageButton filterButton = null;
	private ImageView filterIcon = null;
	private ImageView takeIcon = null;
	private ImageView galleryIcon = null;
	private ImageView galleryPreview = null;
	private ImageView backIcon = null;

	private Bitmap thumbnail = null;

	private RelativeLayout cameraBar;

	private CameraController cameraController = null;

	public static class ShutterState {
		boolean busy;
	}

	private ShutterState shutterState;
	private RelativeLayout guideCover;

	private ZoomBarControl zoomControl;
	private FlashOverlay flashControl;
	private CameraSwitchControl cameraSwitchControl;
	private FocusOverlay focusControl;
	private TouchPositionOverlay touchPositionControl;
	private DebugInfoOverlay debugInfoControl;

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs this controller,
	 * so the delayed refocus in onShutterReady runs on that thread.
	 */
	private Handler uiHandler = new Handler();

	public CameraBarController(CameraActivity activity) {
		super(activity);
	}

	/**
	 * Initializes views based on screen properties
	 */
	@SuppressWarnings("deprecation")
	void setupViews() {

		// The bar fills the parent's width, is 62 adjusted dp tall and is pinned to the bottom;
		// the other sizes below are measured inside it.
		RelativeLayout.LayoutParams cblayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, DeviceUtils.dpToPxAdjusted(62));
		cblayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		cameraBar = (RelativeLayout) activity.findViewById(R.id.camera_bar);
		cameraBar.setLayoutParams(cblayout);

		guideCover = (RelativeLayout) activity.findViewById(R.id.guide_cover);

		// The guide cover starts hidden once the preference says so; tapping it calls
		// hideGuide(true), which also clears that preference.
		if (!CameraPrefs.shouldShowGuide()) {
			guideCover.setVisibility(View.INVISIBLE);
		}
		guideCover.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideGuide(true);
			}
		});

		// back button
		RelativeLayout.LayoutParams backBtnLayout = new RelativeLayout.LayoutParams(
				DeviceUtils.dpToPxAdjusted(62), DeviceUtils.dpToPxAdjusted(62));
		// The back button is 62 by 62 dp at the left edge and 10 dp down; its 60 by 60 dp icon is
		// placed separately at the same offset.
		backBtnLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		backBtnLayout.topMargin = DeviceUtils.dpToPxAdjusted(10);
		backButton = (ImageButton) activity.findViewById(R.id.back_btn);
		backButton.setLayoutParams(backBtnLayout);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				DebugLogger.trackEventWithParams("camera", "action", "back");
				// The selected state stays set until onResume clears it when the activity comes
				// back.
				backButton.setSelected(true);
				activity.finish();
			}
		});

		RelativeLayout.LayoutParams backIconLayout = new RelativeLayout.LayoutParams(
				DeviceUtils.dpToPxAdjusted(60), DeviceUtils.dpToPxAdjusted(60));
		backIconLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		backIconLayout.topMargin = DeviceUtils.dpToPxAdjusted(10);
		backIcon = (ImageView) activity.findViewById(R.id.back_icon);
		backIcon.setLayoutParams(backIconLayout);

		// take button
		RelativeLayout.LayoutParams takelayout = new RelativeLayout.LayoutParams(
				DeviceUtils.dpToPxAdjusted(98), DeviceUtils.dpToPxAdjusted(40));

		// The 24 dp icon sits at 24 dp against the button's 16 dp, so inside the 40 dp tall button
		// it has 8 dp above and 8 dp below (8 + 24 + 8 = 40), which centres it vertically.
		takelayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		takelayout.topMargin = DeviceUtils.dpToPxAdjusted(16);
		takeButton = (ImageButton) activity.findViewById(R.id.take_btn);
		takeButton.setLayoutParams(takelayout);
		takeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Both the shutter button and the camera and volume-up keys go through the same
				// login check before any capture.
				if (checkLoggedIn()) {
					takePhotoOrWarn();
				}
			}
		});
		RelativeLayout.LayoutParams takeiconlayout = new RelativeLayout.LayoutParams(
				DeviceUtils.dpToPxAdjusted(24), DeviceUtils.dpToPxAdjusted(24));
		takeiconlayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		takeiconlayout.topMargin = DeviceUtils.dpToPxAdjusted(24);
		takeIcon = (ImageView) activity.findViewById(R.id.take_icon);
		takeIcon.setLayoutParams(takeiconlayout);

		// filter button
		filterButton = (ImageButton) activity.findViewById(R.id.filter_btn);
		// The filter bar itself is toggled by the activity; setFilterVisible then updates this
		// icon's selected state.
		filterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CameraBarController.this.activity.toggleFilterBar();
			}
		});
		this.filterIcon = (ImageView) activity.findViewById(R.id.filter_icon);

		// gallery button
		RelativeLayout.LayoutParams galleryBtnLayout = new RelativeLayout.LayoutParams(
				DeviceUtils.dpToPxAdjusted(54), DeviceUtils.dpToPxAdjusted(62));
		// The icon and preview are aligned by their left edges: 10 + 28 and 12 + 26 both give 38
		// dp from the right, while the preview's top and right are inset by 1 and 2 dp.
		galleryBtnLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		galleryBtnLayout.topMargin = DeviceUtils.dpToPxAdjusted(10);
		galleryBtnLayout.rightMargin = DeviceUtils.dpToPxAdjusted(0);
		galleryButton = (ImageButton) activity.findViewById(R.id.gallery_btn);
		galleryButton.setLayoutParams(galleryBtnLayout);
		galleryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (checkLoggedIn()) {
					// The pressed look stays on while the picker is open; onResume clears it, and
					// the catch below clears it if the picker fails to start.
					galleryIcon.setPressed(true);
					DebugLogger.trackEventWithParams("camera", "action",
							"gallery");
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("image/jpg");
					// Any exception from startActivityForResult, such as no app handling the
					// intent, resets the icon and shows the gallery error instead of crashing.
					try {
						activity.startActivityForResult(intent, 1);
					} catch (Exception e1) {
						galleryIcon.setPressed(false);
						MessageUtils.showToast(R.string.error_gallery);
					}
				}
			}

		});
		RelativeLayout.LayoutParams galleryIconLayout = new RelativeLayout.LayoutParams(
				DeviceUtils.dpToPxAdjusted(28), DeviceUtils.dpToPxAdjusted(29));
		galleryIconLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		galleryIconLayout.topMargin = DeviceUtils.dpToPxAdjusted(22);
		galleryIconLayout.rightMargin = DeviceUtils.dpToPxAdjusted(10);
		galleryIcon = (ImageView) activity.findViewById(R.id.gallery_icon);
		galleryIcon.setLayoutParams(galleryIconLayout);
		galleryIcon.setImageResource(R.drawable.camera_gallery_selector);

		RelativeLayout.LayoutParams galleryPreviewLayout = new RelativeLayout.LayoutParams(
				DeviceUtils.dpToPxAdjusted(26), DeviceUtils.dpToPxAdjusted(25));
		galleryPreviewLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		galleryPreviewLayout.topMargin = DeviceUtils.dpToPxAdjusted(23);
		galleryPreviewLayout.rightMargin = DeviceUtils.dpToPxAdjusted(12);
		galleryPreview = (ImageView) activity
				.findViewById(R.id.gallery_preview);
		galleryPreview.setLayoutParams(galleryPreviewLayout);

		// The controller is created with this bar as its first argument, and the same instance is
		// attached to either the texture holder or the camera view, never both.
		cameraController = new CameraController(this, activity);
		if (activity.usesTexturePreview()) {
			activity.surfaceTextureHolder.setAgent(cameraController);
		} else {
			activity.cameraView.setAgent(cameraController);
		}
		// All overlays share the single controller, so zoom, flash, switch and focus changes act
		// on one camera.
		zoomControl = new ZoomBarControl(activity, cameraController);
		flashControl = new FlashOverlay(activity, cameraController);
		cameraSwitchControl = new CameraSwitchControl(activity, cameraController);
		focusControl = new FocusOverlay(activity, cameraController);
		touchPositionControl = new TouchPositionOverlay(activity, cameraController);
		// debugInfoControl exists only in debug mode. attachListeners and detachListeners test the same
		// flag, so all three checks must change together.
		if (DeviceInfo.debugMode) {
			debugInfoControl = new DebugInfoOverlay(activity, cameraController);
		}

		shutterState = new ShutterState();
		shutterState.busy = false;
	}

	/**
	 * This is the only method here that tolerates a null controller. It starts a focus pass only
	 * when focus is not continuous.
	 */
	void resetFocus() {
		if (cameraController != null && !cameraController.isContinuousFocus()) {
			cameraController.startFocus();
		}
	}

	float getZoom() {
		return cameraController.zoom;
	}

	/**
	 * The icon's selected state is the inverse of visibility: showing the filter bar (true) clears
	 * the selection.
	 */
	void setFilterVisible(boolean visible) {
		filterIcon.setSelected(!visible);
	}

	/**
	 * If external storage is not writable, it shows a toast and ends the activity instead of
	 * capturing.
	 */
	private void takePhotoOrWarn() {
		if (!VidaApp.isExternalStorageWritable()) {
			MessageUtils.showToast(R.string.error_sd_card);
			activity.finish();
		} else {
			// The shutter's enabled state limits capture to one at a time: it is disabled here and
			// enabled again only by onShutterReady or onPreviewReady, so repeated taps or key
			// presses are ignored meanwhile.
			if (takeButton.isEnabled()) {
				takeButton.setEnabled(false);
				cameraController.takePicture((ErrorCallback) null);
			}
		}
	}

	/**
	 * Builds the saved picture transform, then rotates it by the device orientation in quarter
	 * steps (integer division by 90). At orientation 90, the front camera gives 90/90+2 = 3 and
	 * the back camera gives (360-90)/90 = 3; at 0 they give 2 and 4.
	 */
	CameraTransform.Rotation getFrameRotation() {
		CameraTransform config = CameraPrefs.loadCameraConfig(
				cameraController.cameraId, cameraController.cameraInfo);
		CameraTransform.Rotation map = config.getPictureTransform();
		if (cameraController.cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			map = map.rotated(activity.getOrientation() / 90 + 2);
		} else {
			map = map.rotated((360 - activity.getOrientation()) / 90);
		}
		return map;
	}

	/**
	 * Starts from FLIP180 rather than the saved transform, and the front camera omits the extra 2
	 * steps. At orientation 270 the front camera gives 3 and the back camera gives (360-270)/90 =
	 * 1.
	 */
	CameraTransform.Rotation getFlipRotation() {
		CameraTransform.Rotation map = CameraTransform.Rotation.FLIP180;
		if (cameraController.cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			map = map.rotated(activity.getOrientation() / 90);
		} else {
			map = map.rotated((360 - activity.getOrientation()) / 90);
		}
		return map;
	}

	void onShutterReady() {
		// re-enable the shutter; refocus after a delay unless focus is continuous
		takeButton.setEnabled(true);
		// Resumes the camera view only when it exists; in texture mode the surface texture is
		// recreated at the end instead, pairing with refreshPreview's release.
		if (activity.cameraView != null)
			activity.cameraView.resumeCamera();
		if (!cameraController.isContinuousFocus()) {
			// The refocus is posted 3000 ms later on uiHandler.
			uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					cameraController.startFocus();
				}
			}, 3000);
		}
		activity.controlView.refreshAdorners();
		if (activity.surfaceTextureHolder != null)
			activity.surfaceTextureHolder.createSurfaceTexture();
	}

	/**
	 * Releases the surface texture only in texture-preview mode; onShutterReady recreates it.
	 */
	void refreshPreview() {
		if (activity.surfaceTextureHolder != null)
			activity.surfaceTextureHolder.releaseSurfaceTexture();
	}

	/**
	 * A null Uri from the exporter and any exception both show the photo error and end the
	 * activity.
	 */
	void onPictureTaken(final byte[] data, int width, int height) {
		try {
			Uri uri = PhotoExporter.saveTempPhoto(data);
			if (uri != null) {
				this.activity.loadPhoto(uri, false);
			} else {
				MessageUtils.showToast(R.string.error_takephoto);
				this.activity.finish();
			}
		} catch (Exception e1) {
			DebugLogger.logError(getClass(), "onCameraTakePicture", e1);
			MessageUtils.showToast(R.string.error_takephoto);
			this.activity.finish();
		} catch (OutOfMemoryError e) {
			DebugLogger.logError(getClass(), "onCameraTakePicture", e);
			MessageUtils.showToast(R.string.error_outofmemory);
			this.activity.finish();
		}
	}

	/**
	 * Does nothing while the activity is finishing. It clears the pressed and selected states left
	 * by the gallery and back taps, and restarts the preview only in the CAMERA_PREVIEW phase.
	 */
	void onResume() {
		if (!activity.isFinishing()) {
			galleryIcon.setPressed(false);
			backButton.setSelected(false);
			if (activity.getState() == CameraPhase.CAMERA_PREVIEW) {
				cameraController.restartPreview();
			}
		}
	}

	/**
	 * Sound is unmuted before the camera is closed, reversing the mute from attachListeners.
	 */
	void onPausePreview() {
		muteSystemSound(false);
		cameraController.closeIfOpen();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	void updateIconRotation() {
		// View.setRotation needs API 11 (Honeycomb), so the icon is not rotated on SDK 10 and
		// below.
		if (DeviceInfo.sdkVersion > 10) {
			takeIcon.setRotation(activity.getOrientation());
		}
	}

	void attachListeners() {
		cameraBar.setVisibility(View.VISIBLE);
		// The debug overlay is only created when debugMode is set, so it is only added under that
		// same flag.
		if (DeviceInfo.debugMode)
			activity.controlView.addAdorner(debugInfoControl);
		activity.controlView.addAdorner(flashControl);
		activity.controlView.addAdorner(cameraSwitchControl);
		activity.controlView.addAdorner(zoomControl);
		activity.controlView.addAdorner(focusControl);
		activity.controlView.addAdorner(touchPositionControl);
		zoomControl.setEnabled(true);
		muteSystemSound(true);
		// This re-enables the shutter, restarts the preview through onResume and refreshes the
		// activity.
		onPreviewReady();
	}

	void detachListeners() {
		cameraBar.setVisibility(View.INVISIBLE);
		if (DeviceInfo.debugMode)
			activity.controlView.removeAdorner(debugInfoControl);
		activity.controlView.removeAdorner(flashControl);
		activity.controlView.removeAdorner(cameraSwitchControl);
		activity.controlView.removeAdorner(zoomControl);
		activity.controlView.removeAdorner(focusControl);
		activity.controlView.removeAdorner(touchPositionControl);

		// Removes the same adorners that attachListeners added, then unmutes sound and closes the
		// camera.
		onPausePreview();
	}

	void onPreviewReady() {
		takeButton.setEnabled(true);

		onResume();

		activity.refresh();
	}

	void onIdle() {

	}

	void showFocusIndicator() {
		// Posting through runOnUiThread lets callers on other threads update overlay views.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				focusControl.startFade();
			}
		});
	}

	void hideFocusIndicator() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				focusControl.hideFocus();
			}
		});
	}

	/**
	 * The zoom value and stopped flag are passed unchanged to the zoom bar on the UI thread.
	 */
	void onZoomChanged(final float zoom, final boolean stopped) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				zoomControl.zoomTo(zoom, stopped);
			}
		});
	}

	boolean handleKeyEvent(int keyCode, KeyEvent event) {
		int action = event.getAction();
		// Only key-down events are handled; key-up and other keys return false. The handled keys
		// return true even when the login check refuses a capture, so volume up and down never
		// change the volume here.
		if (action == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {

			// focus
			case KeyEvent.KEYCODE_FOCUS:
				resetFocus();
				return true;
			// take photo
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_CAMERA:
				if (checkLoggedIn())
					takePhotoOrWarn();
				return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				flashControl.toggleFlash();
				return true;
			}
		}

		return false;
	}

	@SuppressWarnings("deprecation")
	void muteSystemSound(boolean on) {
		final AudioManager audioManager = (AudioManager) activity
				.getSystemService(Context.AUDIO_SERVICE);
		// true mutes and false unmutes both streams; attachListeners mutes and onPausePreview
		// unmutes.
		audioManager.setStreamMute(AudioManager.STREAM_RING, on);
		audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, on);
	}

	/**
	 * Shows the login error toast and returns false when SessionStore has no credentials.
	 */
	boolean checkLoggedIn() {
		if (!SessionStore.hasCredentials()) {
			MessageUtils.showToast(activity
					.getString(R.string.error_camera_login));
			return false;
		} else {
			return true;
		}
	}

	/**
	 * With onceOnly true the preference is cleared, so the next setupViews starts with the guide
	 * hidden.
	 */
	void hideGuide(boolean onceOnly) {
		guideCover.setVisibility(View.INVISIBLE);
		if (onceOnly)
			CameraPrefs.setShouldShowGuide(false);
	}
}
