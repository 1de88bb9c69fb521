/*
 * Drives one android.hardware.Camera through the states CLOSED, READY, PREVIEWING, FOCUSING and
 * TAKING. openCamera configures the shared parameters and picks 4:3 preview and picture sizes.
 * startPreview or startTexturePreview then starts frames, and takePicture hands the JPEG to the
 * bar controller. In buffered preview a single pooled buffer carries each frame to
 * PreviewRenderer, and it is queued again only when the renderer reports true. Flash, location and
 * focus edits go into the shared parameters and reach the camera only while READY or PREVIEWING;
 * otherwise they stay pending until a later update, such as when focus completes, which also
 * replays a shot requested during focusing.
 */
package com.callarel.camera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.Area;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.location.Location;
import android.view.SurfaceHolder;

import com.callarel.app.DeviceInfo;
import com.callarel.camera.CameraTransform.Rotation;
import com.callarel.debug.DebugLogger;
import com.callarel.util.MessageUtils;
import com.callarel.vida.R;
import com.callarel.vida.VidaApp;
import com.callarel.vida.media.ErrorCallback;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The controller of camera preview/take picture
 */
@SuppressWarnings("deprecation")
public class CameraController extends CameraPartBase implements
        Camera.ErrorCallback, Camera.PreviewCallback {

	/**
	 * Preset numbers; MODE_DEFAULT is also matched as a case in CameraTransform.select.
	 */
	public static final int MODE_DEFAULT = 0;
	public static final int MODE_ALTERNATE = 1;

	/**
	 * Half-width of the focus area in the camera's -1000 to 1000 area space, so each tap focuses
	 * on a 2 by 2 square.
	 */
	private static final int FOCUS_AREA_RADIUS = 1;

	/**
	 * Transitions: openCamera gives READY, a preview start gives PREVIEWING, startAutoFocus gives
	 * FOCUSING and onFocusComplete returns to PREVIEWING; takePicture moves PREVIEWING to TAKING
	 * and the JPEG callback to READY; closeCamera gives CLOSED.
	 */
	private static enum CameraState {
		CLOSED, READY, PREVIEWING, FOCUSING, TAKING
	};

	/**
	 * Used only when the camera reports no list of supported preview or picture sizes.
	 */
	private static final int[] DEFAULT_PREVIEW_SIZE = new int[] { 640, 480 };
	private static final int[] DEFAULT_PICTURE_SIZE = new int[] { 1600, 1200 };

	/**
	 * Tried in this order and the first supported entry wins, so 1280x960 is chosen whenever the
	 * camera offers it; every entry is 4:3.
	 */
	private static final int PREFERRED_PREVIEW_SIZES[][] = { { 1280, 960 },
	        { 960, 720 }, { 800, 600 }, { 768, 576 }, { 640, 480 },
	        { 320, 240 } };
	/**
	 * Same first-match order for pictures; entries wider or taller than CameraTransform.maxSize
	 * (2048) are skipped, so the first usable entry is 2048x1536.
	 */
	private static final int PREFERRED_PICTURE_SIZES[][] = { { 4000, 3000 },
	        { 3264, 2448 }, { 3200, 2400 }, { 2592, 1944 }, { 2560, 1920 },
	        { 2048, 1536 }, { 1632, 1224 }, { 1600, 1200 }, { 1280, 960 },
	        { 1024, 768 }, { 800, 600 }, { 640, 480 }, { 512, 384 } };

	private static final String[] UNSUPPORTED_DEVICES = { "MEIZU M9" };

	/**
	 * Shot requested while focusing; held weakly, so it may be gone when onFocusComplete replays
	 * it, and takePicture then runs with a null callback.
	 */
	private WeakReference<ErrorCallback<Void>> pendingCallback;

	/**
	 * Working copy of the camera settings, null while closed; edits land here first and reach the
	 * camera through applyParametersIfDirty.
	 */
	private volatile Parameters parameters = null;
	/**
	 * True while parameters hold edits not yet pushed; it stays true when a push is deferred or
	 * fails.
	 */
	private volatile boolean parametersDirty = false;

	private volatile CameraState state = CameraState.CLOSED;

	protected Camera camera = null;
	protected CameraInfo cameraInfo = null;

	/**
	 * Chosen in configureParameters; previewSize sizes the frame buffers and pictureSize is passed
	 * along with each JPEG.
	 */
	protected Size previewSize = null, pictureSize = null;

	protected int cameraId = 0;

	public CameraBarController barController;
	public PreviewRenderer frameProcessor;

	protected volatile float zoom;
	public float zoomSpeed = 10;

	private ObjectPool<byte[]> bufferPool = null;
	protected int maxExposureCompensation, minExposureCompensation;
	protected boolean continuousFocus;

	/**
	 * Focus point as fractions of the view from 0 to 1; openCamera resets it to the centre, 0.5
	 * and 0.5.
	 */
	protected float focusX, focusY;
	protected float dragX, dragY;

	/**
	 * Orientation preset loaded per camera in openCamera; its preview transform is applied to
	 * every frame.
	 */
	CameraTransform preset;

	/**
	 * Creates the frame renderer and registers it with the bar controller's renderer, so frames
	 * processed here are drawn there.
	 */
	public CameraController(CameraBarController previewPart, Activity context) {
		super(context);

		this.barController = previewPart;

		frameProcessor = new PreviewRenderer(this);

		previewPart.getRenderer().previewRenderer = frameProcessor;
	}

	public boolean usesTexturePreview() {
		return barController.activity.usesTexturePreview();
	}

	@TargetApi(9)
	public static int getCameraCount() {
		// Before API 9 only the default camera can be opened, so one camera is reported.
		return DeviceInfo.sdkVersion < 9 ? 1 : Camera.getNumberOfCameras();
	}

	public int getCameraId() {
		return cameraId;
	}

	/**
	 * Changing the id reopens the camera at once; openCamera first closes any camera already open.
	 */
	public void setCameraId(int id) {
		this.cameraId = id;
		openCamera();
	}

	@TargetApi(9)
	public synchronized void openCamera() {
		// Closing first frees the device before the new open.
		closeCamera();

		try {
			if (DeviceInfo.sdkVersion < 9) {
				camera = Camera.open();
			} else {
				camera = Camera.open(cameraId);
			}
		} catch (Exception e) {
			// On an open failure handleException logs, closes and moves the bar to idle, and no
			// parameters are set.
			onCameraException(e, camera);
			return;
		}
		// Runtime camera errors arrive in onError, which closes the camera.
		camera.setErrorCallback(this);

		cameraInfo = new CameraInfo();
		Camera.getCameraInfo(cameraId, cameraInfo);

		// The settings below are collected on this copy and written to the camera in a single
		// setParameters call after configureParameters.
		parameters = camera.getParameters();

		List<String> antibands = parameters.getSupportedAntibanding();
		if (antibands != null) {
			if (antibands.contains("auto"))
				parameters.setAntibanding("auto");
		}

		List<String> whitebalance = parameters.getSupportedWhiteBalance();
		if (whitebalance != null) {
			if (whitebalance.contains("auto"))
				parameters.setWhiteBalance("auto");
		}

		List<String> focusModes = parameters.getSupportedFocusModes();

		if (focusModes != null) {
			// Continuous-picture is preferred from API 14, then the mode string caf, then plain
			// auto; continuousFocus is set only for the first two.
			if (DeviceInfo.sdkVersion >= 14
			        && focusModes
			                .contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				continuousFocus = true;
			} else if (focusModes.contains("caf")) {
				parameters.setFocusMode("caf");
				continuousFocus = true;
			} else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}

		// Each optional key or getter is wrapped on its own, so a device that rejects one still
		// receives the remaining settings.
		try {
			parameters.set("metering-modes", "spot");
		} catch (Exception e) {
			DebugLogger.logDebugException(getClass(),
			        "not support metering mode", e);
		}
		try {
			parameters.set("capture-mode", "normal");
		} catch (Exception e) {
			DebugLogger.logDebugException(getClass(),
			        "not support capture mode", e);
		}
		try {
			minExposureCompensation = parameters.getMinExposureCompensation();
			maxExposureCompensation = parameters.getMaxExposureCompensation();
			parameters.set("exposure-mode", "auto");
			parameters.set("exposure", "auto");
			parameters.setExposureCompensation(0);
		} catch (Exception e) {
			DebugLogger.logDebugException(getClass(),
			        "not support exposure mode", e);
		}
		try {
			List<Integer> previewFormats = parameters
			        .getSupportedPreviewFormats();
			// NV21 keeps preview frames at 12 bits per pixel, the same rate setupPreviewBuffers
			// falls back to.
			if (previewFormats != null
			        && previewFormats.contains(ImageFormat.NV21))
				parameters.setPreviewFormat(ImageFormat.NV21);
		} catch (Exception e) {
			DebugLogger.logDebugException(getClass(),
			        "not support get preview formats", e);
		}
		try {
			List<Integer> pictureFormats = parameters
			        .getSupportedPictureFormats();
			if (pictureFormats != null
			        && pictureFormats.contains(ImageFormat.JPEG))
				parameters.setPictureFormat(ImageFormat.JPEG);
		} catch (Exception e) {
			DebugLogger.logDebugException(getClass(),
			        "not support get picture formats", e);
		}
		try {
			parameters.setJpegQuality(100);
		} catch (Exception e) {
			DebugLogger.logDebugException(getClass(), "cannot set jpeg quality",
			        e);
		}

		// Every newly opened camera starts with a centred focus point and zero zoom.
		focusX = 0.5f;
		focusY = 0.5f;
		parameters.setZoom(0);
		
		// Must follow Camera.open, because configureParameters may build default sizes through
		// camera.new Size.
		parameters = configureParameters(parameters);
		camera.setParameters(parameters);

		DebugLogger.logDebug(getClass(), camera.getParameters().flatten());

		// READY is the state that startPreview and startTexturePreview require.
		state = CameraState.READY;

		// The preset depends on the camera id and its facing, so it is reloaded on each open.
		preset = CameraPrefs.loadCameraConfig(cameraId, cameraInfo);
		frameProcessor.resetDrawOffset();

		barController.onShutterReady();
	}

	public boolean isContinuousFocus() {
		return continuousFocus;
	}

	@TargetApi(11)
	public synchronized void closeCamera() {
		if (camera != null) {
			// Marking CLOSED first makes onPreviewFrame drop any frame that still arrives.
			state = CameraState.CLOSED;

			cameraInfo = null;

			camera.stopPreview();
			barController.refreshPreview();

			camera.release();
			camera = null;

			// With parameters null, scheduleParameterUpdate does nothing until the next open.
			parameters = null;
		}
	}

	/**
	 * Does nothing unless READY, so a second call, or a call before a successful open, changes
	 * nothing; a failing setPreviewDisplay is only logged and preview starts anyway.
	 */
	public synchronized void startPreview(SurfaceHolder holder)
	        throws Exception {
		if (state == CameraState.READY) {
			if (holder != null) {
				try {
					camera.setPreviewDisplay(holder);
				} catch (IOException e) {
					DebugLogger.logDebugException(getClass(),
					        "cannot set camera preview", e);
				}
			}

			// Buffers and the frame callback are installed before startPreview, so the first frame
			// already has a buffer to fill.
			setupPreviewBuffers();

			camera.startPreview();
			state = CameraState.PREVIEWING;
		}
	}

	private void setupPreviewBuffers() throws Exception {
		int bitPerPixel = ImageFormat.getBitsPerPixel(parameters
		        .getPreviewFormat());
		// A negative result means the format reports no size, and 12 bits is assumed; for 1280x960
		// the buffer is 1280 * 960 * 12 / 8 = 1,843,200 bytes.
		if (bitPerPixel < 0)
		    bitPerPixel = 12;
		
		final int bufsize = previewSize.width * previewSize.height * bitPerPixel
		        / 8;

		// The pool from an earlier preview is emptied, so buffers of an old size are not handed
		// out.
		if (bufferPool != null) {
			bufferPool.clear();
			bufferPool = null;
		}
		bufferPool = new ObjectPool<byte[]>(
		        new ObjectPool.Factory<byte[]>() {

			        @Override
			        public byte[] create() {
				        return allocate();
			        }

			        public byte[] allocate() {
				        return new byte[bufsize];
			        }
		        });

		// hands each frame buffer back to the pool before processing it
		Camera.PreviewCallback delegateCallback = new Camera.PreviewCallback() {
			@Override
			public void onPreviewFrame(byte[] data, Camera camera) {
				bufferPool.recycle(data);
				CameraController.this.onPreviewFrame(data, camera);
			}

		};

		// Only one buffer is queued here; each later one is queued from onPreviewFrame when the
		// renderer reports true, so frames arrive one at a time.
		requestPreviewBuffer();
		camera.setPreviewCallbackWithBuffer(delegateCallback);
	}

	/**
	 * Removes both kinds of frame callback, so no frame reaches the renderer during capture.
	 */
	private void clearPreviewCallbacks() {
		camera.setPreviewCallbackWithBuffer(null);
		camera.setPreviewCallback(null);
	}

	/**
	 * Does nothing while closed; a failure is logged and rethrown, which lets onPreviewFrame show
	 * the error toast.
	 */
	public void requestPreviewBuffer() throws Exception {
		if (camera != null) {
			try {
				byte[] buf = bufferPool.obtain();
				camera.addCallbackBuffer(buf);
			} catch (Exception e) {
				DebugLogger.logError(getClass(), "cannot request buffer", e);
				throw e;
			}
		}
	}

	@TargetApi(11)
	public synchronized void startTexturePreview(SurfaceTexture texture) {
		if (state == CameraState.READY) {
			if (texture != null) {
				try {
					camera.setPreviewTexture(texture);
				} catch (IOException e) {
					DebugLogger.logDebugException(getClass(),
					        "cannot set camera preview", e);
				}
			}

			camera.startPreview();
			state = CameraState.PREVIEWING;
		}
	}

	/**
	 * Returns {preview, picture}, each the first candidate from its start index that the camera
	 * lists exactly; an entry is null when nothing matches, and the picture search is skipped when
	 * no preview size matched.
	 */
	private Size[] findBestSizes(List<Size> previewSizes,
	        List<Size> pictureSizes, int[][] previewCandidates,
	        int[][] pictureCandidates, int startPreviewIdx, int startPictureIdx) {
		Size sizes[] = new Size[2];

		outer: for (int i = startPreviewIdx; i < previewCandidates.length; ++i) {
			int width = previewCandidates[i][0];
			int height = previewCandidates[i][1];

			for (Size size : previewSizes) {
				if (size.width == width && size.height == height) {
					sizes[0] = size;
					break outer;
				}
			}

		}

		if (sizes[0] == null) {
			return sizes;
		}

		outer: for (int i = startPictureIdx; i < pictureCandidates.length; ++i) {

			int pictureWidth = pictureCandidates[i][0];
			int pictureHeight = pictureCandidates[i][1];

			if (pictureWidth > CameraTransform.maxSize || pictureHeight > CameraTransform.maxSize)
				continue;

			for (Size size : pictureSizes) {

				if (size.width == pictureWidth && size.height == pictureHeight) {

					// On one device model 1600x1200 is passed over, so the search moves on to
					// 1280x960.
					if (DeviceInfo.model.toUpperCase(Locale.ENGLISH).equals(
					        "XIAOMI MI 1S")
					        && size.width == 1600 && size.height == 1200)
						continue;

					sizes[1] = size;
					break outer;
				}
			}

		}

		return sizes;
	}

	/**
	 * Picks preview and picture sizes, stores them in previewSize and pictureSize and writes them
	 * into params; a null params is returned unchanged.
	 */
	protected Parameters configureParameters(Parameters params) {
		if (params != null) {
			Size size[] = null;

			List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();
			List<Camera.Size> pictureSizes = params.getSupportedPictureSizes();

			// Without size lists, the fixed defaults 640x480 and 1600x1200 are used; the camera
			// must already be open to build them.
			if (previewSizes == null || pictureSizes == null) {
				size = new Size[] {
				        camera.new Size(DEFAULT_PREVIEW_SIZE[0],
				                DEFAULT_PREVIEW_SIZE[1]),
				        camera.new Size(DEFAULT_PICTURE_SIZE[0],
				                DEFAULT_PICTURE_SIZE[1]) };
			} else {
				size = findBestSizes(
					previewSizes, pictureSizes, PREFERRED_PREVIEW_SIZES,
				        PREFERRED_PICTURE_SIZES, 0, 0);
			}

			// If either search failed, both sizes are taken from what params already holds and
			// nothing is written, so the camera's own choice stays.
			if (size[0] == null || size[1] == null) {
				previewSize = params.getPreviewSize();
				pictureSize = params.getPictureSize();
			} else {
				previewSize = size[0];
				pictureSize = size[1];

				params.setPreviewSize(previewSize.width, previewSize.height);
				params.setPictureSize(pictureSize.width, pictureSize.height);
			}

			// Records the final sizes as text such as 1280x960.
			DebugLogger.trackEventWithParams(
			        "camera_preview_size",
			        "size",
			        String.format("%dx%d", params.getPreviewSize().width,
			                params.getPreviewSize().height));
			DebugLogger.trackEventWithParams(
			        "camera_picture_size",
			        "size",
			        String.format("%dx%d", params.getPictureSize().width,
			                params.getPictureSize().height));

		}

		return params;
	}

	/**
	 * Copies the last known location into the GPS fields of parameters and pushes them; with no
	 * location the fields keep their old values, but an update is still scheduled.
	 */
	public void applyLocation() {
		if (camera != null && parameters != null) {
			Location loc = VidaApp.getLocationTracker().getLastLocation();

			if (loc != null) {
				parameters.setGpsAltitude(loc.getAltitude());
				parameters.setGpsLatitude(loc.getLatitude());
				parameters.setGpsLongitude(loc.getLongitude());
				parameters.setGpsProcessingMethod(String.format(
				        "Vida Android %s", DeviceInfo.versionName));
				// The GPS timestamp is in seconds, so a fix time of 1,500 ms becomes 1.
				parameters.setGpsTimestamp(loc.getTime() / 1000);
				DebugLogger.logTest("set camera loc " + loc.getAltitude() + " "
				        + loc.getLatitude() + " " + loc.getLongitude());
			}

			this.scheduleParameterUpdate();
		}
	}

	/**
	 * Pushes only when open, dirty and READY or PREVIEWING; edits made during FOCUSING or TAKING
	 * wait, and onFocusComplete flushes them. After a failure the flag stays set, so the next call
	 * retries.
	 */
	synchronized private void applyParametersIfDirty() {
		if (camera != null
		        && parametersDirty
		        && (state == CameraState.READY || state == CameraState.PREVIEWING)) {
			try {
				camera.setParameters(parameters);
				parametersDirty = false;
			} catch (Exception e) {
				DebugLogger.logError(getClass(), "set parameter failed", e);
			}
		}
	}

	/**
	 * Marks edits as pending and tries to push them at once; does nothing while closed.
	 */
	public void scheduleParameterUpdate() {
		if (parameters != null) {
			parametersDirty = true;
			applyParametersIfDirty();
		}
	}

	public boolean isPreviewing() {
		// A camera that is focusing is reported as previewing too.
		return state == CameraState.PREVIEWING || state == CameraState.FOCUSING;
	}

	public boolean hasFlash() {
		if (camera != null && parameters != null) {
			List<String> flashes = parameters.getSupportedFlashModes();
			if (flashes != null
			        && (flashes.contains(Camera.Parameters.FLASH_MODE_ON) || flashes
			                .contains(Camera.Parameters.FLASH_MODE_TORCH))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when a continuous mode was chosen at open or auto focus is listed.
	 */
	public boolean canFocus() {
		if (camera != null && parameters != null) {
			List<String> focuses = parameters.getSupportedFocusModes();
			if (focuses != null
			        && (isContinuousFocus() || focuses
			                .contains(Camera.Parameters.FOCUS_MODE_AUTO))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Auto focus without a continuous mode; whenever this is true, canFocus is true as well.
	 */
	public boolean isAutoFocusOnly() {
		if (camera != null && parameters != null) {
			List<String> focuses = parameters.getSupportedFocusModes();
			if (focuses != null && !isContinuousFocus()
			        && focuses.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				return true;
			}
		}
		return false;
	}

	public boolean isOpen() {
		return camera != null;
	}

	public float getZoom() {
		// Zoom reads 0 while closed.
		return isOpen() ? zoom : 0;
	}

	/**
	 * Only stores the value and notifies the bar; the camera's zoom parameter is not changed here.
	 */
	public void setZoom(float value) {
		if (isOpen()) {
			zoom = value;
			barController.onZoomChanged(value, false);
		}
	}

	/**
	 * Turning on prefers torch over on; if neither is listed the mode stays as it was and true is
	 * still returned. False means the camera is closed or lists no flash modes.
	 */
	public boolean setFlash(boolean on) {
		if (camera != null) {
			List<String> flashes = parameters.getSupportedFlashModes();
			if (flashes != null) {
				if (on) {
					if (flashes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
						parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					} else if (flashes.contains(Camera.Parameters.FLASH_MODE_ON)) {
						parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
					}
				} else {
					parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				}
				scheduleParameterUpdate();
				return true;
			}
		}
		return false;
	}

	public void takePicture(final ErrorCallback<Void> callback) {
		// Location is pushed first, so the capture carries the current GPS fields.
		applyLocation();

		if (state == CameraState.PREVIEWING) {
			DebugLogger.logTest("can take");
			// TAKING blocks new focus passes and new shots until the JPEG arrives.
			state = CameraState.TAKING;

			try {
				// Removes frame callbacks so no frame is processed during capture; a failure here
				// is ignored.
				clearPreviewCallbacks();
			} catch (Exception e) {

			}
			if (camera != null) {
				// The shutter callback is null and the raw callback ignores its data; only the
				// third, JPEG callback acts.
				camera.takePicture(null, new Camera.PictureCallback() {

					@Override
					public void onPictureTaken(byte[] data, Camera camera) {

					}

				}, new Camera.PictureCallback() {
					@Override
					public void onPictureTaken(byte[] data, Camera camera) {
						// Completion is reported through onError with both arguments null; the
						// pending shot is cleared and the state returns to READY, so startPreview
						// is accepted again.
						if (callback != null) {
							callback.onError(null, null);
						}
						pendingCallback = null;
						barController.onPictureTaken(data, pictureSize.width, pictureSize.height);
						state = CameraState.READY;
					}

				});
			}
		} else if (state == CameraState.FOCUSING) {
			// taken once focusing completes
			pendingCallback = new WeakReference<ErrorCallback<Void>>(callback);
		} else {
			// Without a running preview no picture is taken, and the shutter is freed again.
			barController.onShutterReady();
		}
	}

	@TargetApi(14)
	public void startFocus() {
		if (camera != null && state == CameraState.PREVIEWING) {
			if (DeviceInfo.sdkVersion >= 14 && parameters.getMaxNumFocusAreas() > 0) {
				// View fractions map to the -1000 to 1000 area space with the axes swapped and x
				// inverted; focusX 0.25 and focusY 0.75 give fx = fy = 1500 and a rect centred at
				// 500,500, while the centre gives -1,-1 to 1,1.
				int fx = (int) (2000 * focusY);
				int fy = (int) (2000 * (1.0 - focusX));
				
				final Rect rect = new Rect(fx - 1000 - FOCUS_AREA_RADIUS, fy - 1000 - FOCUS_AREA_RADIUS, fx - 1000 + FOCUS_AREA_RADIUS, fy - 1000+ FOCUS_AREA_RADIUS);
				
				Area focusArea = new Area(rect,1000);
				List<Area> focusAreas = new ArrayList<Area>();
				focusAreas.add(focusArea);
				parameters.setFocusAreas(focusAreas);
			}
			if(parameters.getSupportedFocusModes() != null && parameters.getSupportedFocusModes().contains("touch")) {
				parameters.setFocusMode("touch");
			}
			
			// The same point in preview pixels on the centred square of side min(width, height);
			// for 1280x960 the size is 960, padx 160 and pady 0, so the centre maps to 640,480.
			int size = Math.min(previewSize.height, previewSize.width);
			int padx = (previewSize.width - size ) / 2;
			int pady = (previewSize.height - size) / 2;
					
			int touchX = (int) (padx + size * focusY);
			int touchY = (int) (pady + size * (1.0 - focusX));
			
			parameters.set("touch-aec", "on");
			parameters.set("touch-af-aec", "touch-on");
			parameters.set("touch-focus", String.format("%d,%d",touchX,touchY));
			parameters.set("touch-af-focus", String.format("%d,%d",touchX,touchY));

				
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			// continuousFocus stays false until a later openCamera picks a continuous mode, so
			// canFocus and isAutoFocusOnly now answer as for plain auto.
			continuousFocus = false;
			// Pushed while still PREVIEWING; once startAutoFocus moves to FOCUSING,
			// applyParametersIfDirty would defer it.
			scheduleParameterUpdate();

			if (startAutoFocus(camera)) {
				try {
					camera.autoFocus(new AutoFocusCallback() {
						@Override
						public void onAutoFocus(boolean success, Camera camera) {
							onFocusComplete(camera);
						}
					});
				} catch (Exception e) {
					// If autoFocus throws, completing at once brings the state back to PREVIEWING.
					onFocusComplete(camera);
				}
			}
		}
	}

	/**
	 * Runtime failures from the camera during focus are logged, not thrown to the caller.
	 */
	public void focusAt(float fx, float fy) {
		try {
			focusX = fx;
			focusY = fy;
			DebugLogger.logTest("force focus");
			startFocus();
		} catch (RuntimeException e) {
			DebugLogger.logDebugException(getClass(), "focus exception", e);
		}
	}

	public void setTouchOffset(float dx, float dy) {
		dragX = dx;
		dragY = dy;
	}

	public int getOrientation() {
		return barController.activity.getOrientation();
	}

	@Override
	public void onError(int error, Camera camera) {
		handleError(error, camera, true);
	}

	public void onCameraException(Exception error, Camera camera) {
		handleException(error, camera, true);
	}

	/**
	 * With close false only the log is written; the bar is idled only together with closing.
	 */
	public void handleError(int error, Camera camera, boolean close) {
		DebugLogger.logDebug(getClass(), "camera on error %d (close:%b)",
		        error, close);

		if (close) {
			closeCamera();

			barController.onIdle();
		}
	}

	/**
	 * Unlike handleError, the bar goes idle even when close is false.
	 */
	public void handleException(Exception error, Camera camera, boolean close) {
		DebugLogger.logDebugException(getClass(), "camera on error", error);

		if (close) {
			closeCamera();
		}

		barController.onIdle();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {

		if (previewSize != null && state != CameraState.CLOSED) {
			try {
				Rotation textureMap = Rotation.FLIP180;
				if(cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) {
					textureMap = Rotation.N180;
				}
				frameProcessor.onPreviewFrame(data, previewSize.width,
				        previewSize.height, barController.currentFilter(),
				        new ErrorCallback<Object>() {
					        @Override
					        public void onError(Object result, Throwable error) {
						        if ((Boolean) result) {
							        try {
								        requestPreviewBuffer();
							        } catch (Exception e) {
								        DebugLogger
								                .logError(
								                        getClass(),
								                        "update preview buffer error",
								                        e);
								        ((Activity) getContext())
								                .runOnUiThread(new Runnable() {
									                @Override
									                public void run() {
										                MessageUtils
										                        .showToast(R.string.camera_error);
									                }
								                });
							        }
						        }
					        }
				        },
				        preset.getPreviewTransform(), textureMap);

				// A redraw follows each frame; runtime failures are logged and the frame is
				// skipped.
				barController.redraw(null);
			} catch (RuntimeException e) {
				DebugLogger.logError(getClass(),
				        "catch exception in onPreviewFrame", e);
			}
			System.gc();
		}

	}

	/**
	 * A restart is a full close and reopen of the same camera through openCamera.
	 */
	public void restartPreview() {
		this.setCameraId(cameraId);
	}

	public void closeIfOpen() {
		if (this.camera != null) {
			this.closeCamera();
		}
	}

	/**
	 * Moves PREVIEWING to FOCUSING and shows the focus indicator. Returns false and changes nothing
	 * in any other state.
	 */
	public boolean startAutoFocus(Camera camera) {
		boolean ret = false;

		if ((isAutoFocusOnly() || canFocus())
		        && state == CameraState.PREVIEWING) {
			state = CameraState.FOCUSING;
			barController.showFocusIndicator();
			ret = true;
		}

		return ret;
	}

	/**
	 * Returns to PREVIEWING and pushes edits that waited during focusing; a shot saved by
	 * takePicture is then replayed, and pendingCallback is cleared only in the JPEG callback.
	 */
	public void onFocusComplete(Camera camera) {
		if (state == CameraState.FOCUSING) {
			state = CameraState.PREVIEWING;
			barController.hideFocusIndicator();
			this.scheduleParameterUpdate();
		}

		if (pendingCallback != null) {
			this.takePicture(pendingCallback.get());
		}
	}

}
