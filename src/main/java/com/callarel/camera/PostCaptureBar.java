/*
 * Drives the bar shown after a photo is taken or loaded. It hands the photo to a
 * PhotoEffectRenderer, lets the user add effects and a voice note, and exports the result.
 * setupViews must run first, because it finds the views and creates the renderer and the four
 * overlay controls that show adds to the control view and hide removes. loadPhoto reads EXIF
 * metadata and orientation, adjusts the rotation and passes the photo to the renderer. Save and
 * confirm both render the final bitmap and pass it to saveResult, which writes the file with the
 * kept metadata. For confirm, saveResult then either opens the upload screen or returns the file
 * to the caller.
 */
package com.callarel.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.callarel.cache.CacheManager;
import com.callarel.camera.control.HdrOverlay;
import com.callarel.camera.control.ReflectOverlay;
import com.callarel.camera.control.RotateControl;
import com.callarel.camera.control.TiltShiftControl;
import com.callarel.camera.filter.ActivityFilter;
import com.callarel.camera.filter.Effect;
import com.callarel.debug.DebugLogger;
import com.callarel.util.BitmapUtil;
import com.callarel.util.FileUtils;
import com.callarel.util.DeviceUtils;
import com.callarel.util.MessageUtils;
import com.callarel.vida.R;
import com.callarel.vida.VidaApp;
import com.callarel.vida.media.ErrorCallback;
import com.callarel.vida.media.IoUtils;
import com.callarel.vida.media.PhotoExporter;
import com.callarel.vida.v2.activities.UploadActivity;
import com.callarel.vida.v2.widget.SoundRecorder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;

class PostCaptureBar extends CameraComponent {

	TiltShiftControl tiltShiftControl;
	HdrOverlay hdrControl;
	RotateControl rotateControl;
	ReflectOverlay reflectControl;

	/**
	 * Rotation modes handed to the renderer by loadPhoto. They are set through setFrameMap and
	 * setTextureMap.
	 */
	private CameraTransform.Rotation frameMap = CameraTransform.Rotation.NORMAL;
	private CameraTransform.Rotation textureMap = CameraTransform.Rotation.NORMAL;
	private RelativeLayout postBar;
	private ImageButton cancelButton;
	private ImageButton saveButton;
	private ImageButton filterButton;
	private ImageButton confirmButton;
	private ImageButton voiceButton;

	private ImageView cancelIcon;
	private ImageView saveIcon;
	private ImageView filterIcon;

	private SoundRecorder soundRecorder;
	/**
	 * EXIF metadata from the last loadPhoto, kept so saveResult can write it into the exported
	 * file.
	 */
	private IImageMetadata imageMetadata;
	/**
	 * Path of the current voice note file, or null when there is none. It is cleared on cancel,
	 * hide and loadPhoto, and also whenever a recording is not kept.
	 */
	private String audioPath;
	private PhotoEffectRenderer editor = null;

	public PostCaptureBar(CameraActivity activity) {
		super(activity);
	}

	void setupViews() {
		RelativeLayout.LayoutParams cblayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				DeviceUtils.dpToPxAdjusted(62));
		cblayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		this.postBar = (RelativeLayout) activity.findViewById(R.id.post_camera_bar);
		this.postBar.setLayoutParams(cblayout);

		bindViews();

		editor = new PhotoEffectRenderer(this, activity);
		tiltShiftControl = new TiltShiftControl(activity, editor);
		hdrControl = new HdrOverlay(activity, editor);
		reflectControl = new ReflectOverlay(activity, editor);
		rotateControl = new RotateControl(activity, editor);
	}

	private void bindViews() {
		this.cancelIcon = (ImageView) activity.findViewById(R.id.post_cancel_icon);
		this.cancelButton = (ImageButton) activity.findViewById(R.id.post_cancel_btn);
		this.cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelButton.setSelected(true);
				onCancel();
			}
		});
		
		this.saveIcon = (ImageView) activity.findViewById(R.id.post_save_icon);
		this.saveButton = (ImageButton) activity.findViewById(R.id.post_save_btn);
		this.saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveIcon.setSelected(true);
				onSave();
			}
		});
		
		this.voiceButton = (ImageButton) activity.findViewById(R.id.post_voice_btn);
		// Press-and-hold records a voice note. Pressing discards any earlier note and starts
		// recording to a fixed temp file in the file cache, and releasing or cancelling stops it.
		// The recorder view is shown on every touch event.
		this.voiceButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				soundRecorder.setVisibility(View.VISIBLE);
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					if (audioPath != null) {
						soundRecorder.discardRecording(new File(audioPath));
						audioPath = null;
					}

					if (audioPath == null) {
						File dir = CacheManager.getCacheDir("file_cache");
						audioPath = dir.getAbsolutePath() + File.separator
								+ "audio_temp_postedit";
						File audioFile = new File(audioPath);
						// Any leftover file at the fixed path is deleted first, so the recording
						// starts fresh.
						FileUtils.deleteFile(audioPath);
						soundRecorder.startRecording(audioFile);
					}
					break;
				}

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL: {
					File audioFile = new File(audioPath);
					// A note too short to keep is deleted by the recorder, so it is not attached.
					if (soundRecorder.finishRecording(audioFile,
							new SoundRecorder.OnRecordRemovedListener() {
								@Override
								public void onRecordRemoved(File audioFile) {
									audioPath = null;
									soundRecorder.setVisibility(View.INVISIBLE);
								}
							}) <= 0) {
						audioPath = null;
					}
					break;
				}
				}
				// Returning false leaves the event to the button's own touch handling.
				return false;
			}
		});
		
		this.filterIcon = (ImageView) activity.findViewById(R.id.post_filter_icon);
		this.filterButton = (ImageButton) activity.findViewById(R.id.post_filter_btn);
		this.filterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.toggleFilterBar();
			}
		});
		
		this.confirmButton = (ImageButton) activity.findViewById(R.id.post_confirm_btn);
		this.confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmButton.setSelected(true);
				onConfirm();
			}
		});
		
		this.soundRecorder = (SoundRecorder) activity.findViewById(R.id.sound_recorder);
	}

	/**
	 * The selected state is the inverse of the argument, so the icon shows as selected while the
	 * bar is hidden.
	 */
	void setFilterIconSelected(boolean visible) {
		filterIcon.setSelected(!visible);
	}

	void setFrameMap(CameraTransform.Rotation map) {
		this.frameMap = map;
	}

	void setTextureMap(CameraTransform.Rotation map) {
		this.textureMap = map;
	}

	/**
	 * Writes straight into the renderer, so setupViews must have run.
	 */
	void setZoom(float zoom) {
		this.editor.zoomScale = zoom;
	}

	void loadPhoto(Uri uri, ErrorCallback<Void> callback) throws IOException,
			ImageReadException {
		int orient = ExifInterface.ORIENTATION_NORMAL;
		InputStream in = null;
		// A metadata failure is only logged. Orientation then stays ORIENTATION_NORMAL and the
		// photo is still processed.
		try {
			in = VidaApp.getInstance().getContentResolver()
					.openInputStream(uri);
			this.imageMetadata = Sanselan.getMetadata(in, "tmp.jpg");
			orient = BitmapUtil.readOrientation(imageMetadata);
		} catch (Exception e) {
			DebugLogger.logError(getClass(), "cannot parse metadata", e);
		} finally {
			IoUtils.closeQuietly(in);
		}
		
		// finalMap keeps the mode from before the EXIF adjustment. Only orientation 6 changes
		// frameMap, by one rotation step; all other values leave it as is.
		CameraTransform.Rotation finalMap = frameMap;
		switch (orient) {
		// EXIF orientation 6: image is rotated 90 degrees clockwise
		case ExifInterface.ORIENTATION_ROTATE_90:
			// frameMap is changed in place, so the extra step stays for later loads until
			// setFrameMap sets it again.
			frameMap = frameMap.rotated(1);
			break;
		default:
			break;
		}
		
		editor.processPhoto(uri, frameMap, finalMap, textureMap, callback);
		// A newly loaded photo starts without a voice note.
		audioPath = null;
	}

	void saveResult(Bitmap src, boolean upload) {
		PhotoExporter.ExportInfo info = new PhotoExporter.ExportInfo();
		info.metadata = imageMetadata;
		// The current filter's name is stored as the export description.
		info.description = currentFilter().getName();

		info.outputUri = null;
		// When the caller passed EXTRA_OUTPUT, that Uri is also given to the exporter as copyUri.
		if (activity.getIntent().hasExtra(MediaStore.EXTRA_OUTPUT)) {
			info.copyUri = (Uri) activity.getIntent().getExtras()
					.getParcelable(MediaStore.EXTRA_OUTPUT);
			DebugLogger.logTest("extra uri " + info.copyUri);
		}

		PhotoExporter.writeExif(activity, src, info);
		// If outputUri is still null after writeExif, the export counts as failed. The toast is
		// posted to the UI thread because this runs inside the render callback.
		if (info.outputUri == null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MessageUtils.showToast(R.string.error_takephoto);
				}
			});
		} else {
			// Asks the media scanner to index the new file.
			activity.sendBroadcast(new Intent(
					"android.intent.action.MEDIA_SCANNER_SCAN_FILE", info.outputUri));
			if (upload) {
				Intent intent = new Intent();
				intent.setData(info.outputUri);
				DebugLogger.trackEventWithParams("camera", "action",
						"confirm");
				// With requireUpload set, the upload screen is started with request code 3. It
				// carries the file path, any voice note, and, for an activity filter with a menu
				// name, unique = 1 and that name. Otherwise the file Uri and any note go back as
				// RESULT_OK and the activity closes.
				if (activity.requireUpload) {
					Intent i = new Intent(activity, UploadActivity.class);
					i.setData(info.outputUri);
					Effect filter = activity.filterController.currentFilter;
					if (audioPath != null) {
						i.putExtra("audio_file", audioPath);
						float length = soundRecorder.getAudioLength();
						i.putExtra("audio_length", length);
					}
					if (filter instanceof ActivityFilter) {
						ActivityFilter activityFilter = (ActivityFilter) filter;
						if (activityFilter.menuName != null) {
							i.putExtra("unique", 1);
							i.putExtra("extra_name", activityFilter.menuName);
						}
					}
					i.putExtra("extra_file", i.getData().getPath());
					activity.startActivityForResult(i, 3);

				} else {
					if (audioPath != null) {
						intent.putExtra("audio_file", audioPath);
						intent.putExtra("audio_length",
								soundRecorder.getAudioLength());
					}
					activity.setResult(Activity.RESULT_OK, intent);
					activity.finish();
				}
			}
		}
	}

	void stopPlayback() {
		soundRecorder.stopPlayback();
	}

	void onPaused() {

	}

	void show() {
		postBar.setVisibility(View.VISIBLE);
		if (audioPath != null) {
			soundRecorder.setVisibility(View.VISIBLE);
		}

		// Each time the bar appears, the renderer is reset to Normal mode and the capture renderer
		// is used. The four overlays added here are removed in hide, so the two calls need to
		// alternate.
		editor.setMode(PhotoEffectRenderer.FilterMode.Normal, false);
		getRenderer().useCaptureRenderer();
		activity.controlView.addAdorner(tiltShiftControl);
		activity.controlView.addAdorner(hdrControl);
		activity.controlView.addAdorner(reflectControl);
		activity.controlView.addAdorner(rotateControl);
		cancelIcon.setSelected(false);
	}

	void hide() {
		// Hiding drops any voice note and its file.
		if (audioPath != null) {
			soundRecorder.discardRecording(new File(audioPath));
		}
		audioPath = null;
		postBar.setVisibility(View.INVISIBLE);
		soundRecorder.setVisibility(View.INVISIBLE);

		activity.controlView.removeAdorner(tiltShiftControl);
		activity.controlView.removeAdorner(hdrControl);
		activity.controlView.removeAdorner(reflectControl);
		activity.controlView.removeAdorner(rotateControl);
	}

	/**
	 * Key events are never consumed here.
	 */
	boolean onKey(int keyCode, KeyEvent event) {
		return false;
	}

	private void onCancel() {
		DebugLogger.trackEventWithParams("camera", "action", "cancel");
		if (audioPath != null && soundRecorder != null) {
			soundRecorder.discardRecording(new File(audioPath));
			audioPath = null;
		}
		
		// With no data Uri on the launching intent, cancel goes back to the preview. Otherwise it
		// closes the activity.
		if (activity.getIntent().getData() == null) {
			activity.showPreview();
		} else {
			activity.finish();
		}
	}

	private void onConfirm() {
		DebugLogger.trackEventWithParams("camera", "action", "post_confirm");
		MessageUtils.showProgress(activity,
				activity.getString(R.string.processing));
		// The callback receives the rendered bitmap. A non-null bitmap counts as success whatever
		// the error argument is, and the progress dialog is dismissed in both cases.
		this.editor.renderFinal(new ErrorCallback<Bitmap>() {
			@Override
			public void onError(Bitmap t, Throwable error) {
				if (t != null) {
					saveResult(t, true);
				} else {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							DebugLogger.logDebug(getClass(),
									"cannot save picture");
							MessageUtils.showToast(R.string.error_takephoto);
						}
					});
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						MessageUtils.dismissProgress();
					}
				});
			}
		});
	}

	/**
	 * Works like onConfirm, but saves without uploading or returning a result, then goes back to
	 * the preview.
	 */
	private void onSave() {
		DebugLogger.trackEventWithParams("camera", "action",
				"save");
		MessageUtils.showProgress(activity,
				activity.getString(R.string.processing));
		this.editor.renderFinal(new ErrorCallback<Bitmap>() {
			@Override
			public void onError(Bitmap t, Throwable error) {
				if (t != null) {
					saveResult(t, false);
				} else {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							DebugLogger.logDebug(getClass(),
									"cannot save picture");
							MessageUtils.showToast(R.string.error_takephoto);
						}
					});
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						MessageUtils.dismissProgress();
						activity.showPreview();
					}
				});
			}
		});
	}
}
