/*
 * Holds orientation presets that map a camera's preview and saved picture through a Rotation, plus
 * static values shared across the camera code, such as the picture size cap and the GL view size.
 * CameraController loads a preset per camera and applies its preview Rotation to each frame.
 * select returns one of four built-in presets by preset number and camera facing, and Rotation
 * encodes eight orientations as a 3-bit code.
 */
package com.callarel.camera;

import android.hardware.Camera;

public class CameraTransform {

	/**
	 * Upper bound on picture width and height, applied by CameraController.findBestSizes.
	 */
	public static int maxSize = 2048;
	
	public static int lastCameraId = 0;
	public static int lastPresetId = 0;

	/**
	 * Size of the GL view, published by CameraGLView.onSizeChanged.
	 */
	public static int viewWidth, viewHeight;
	/**
	 * Aspect of the captured input; the preview and picture sizes chosen are all 4:3.
	 */
	public static int aspectWidth = 4, aspectHeight = 3;

	public static final float[] NORMAL_TEXCOORDS = { -1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f };
	public static final float[] FLIPPED_TEXCOORDS = { -1f, 1f, 1f, 1f, -1f, -1f, 1f, -1f };

	/**
	 * Built-in presets store Rotation codes; getPreviewTransform and getPictureTransform turn them
	 * back into Rotation values.
	 */
	public static final CameraTransform DEFAULT_BACK = new CameraTransform(0,
	        Rotation.FLIP90.code,
	        Rotation.FLIP90.code);
	public static final CameraTransform DEFAULT_FRONT = new CameraTransform(0,
	        Rotation.N90.code,
	        Rotation.FLIP90.code);

	public static final CameraTransform ALT_BACK = new CameraTransform(0,
	        Rotation.FLIP270.code,
	        Rotation.NORMAL.code);
	public static final CameraTransform ALT_FRONT = new CameraTransform(1,
	        Rotation.FLIP270.code,
	        Rotation.N180.code);

	public int sizeIndex;
	public int cameraId;
	public int previewMap;
	public int pictureMap;

	private CameraTransform(int id, int previewMap, int pictureMap) {
		this(id);

		this.previewMap = previewMap;
		this.pictureMap = pictureMap;
	}

	public CameraTransform(int id) {
		this.cameraId = id;
	}

	/**
	 * Copies the id and both maps; sizeIndex starts at 0 in the copy.
	 */
	public CameraTransform copy() {
		CameraTransform o = new CameraTransform(cameraId);
		o.previewMap = previewMap;
		o.pictureMap = pictureMap;
		return o;
	}

	public Rotation getPreviewTransform() {
		return Rotation.fromCode(previewMap);
	}

	public Rotation getPictureTransform() {
		return Rotation.fromCode(pictureMap);
	}

	// Built-in transform for a preset and the camera's facing; null for other presets.
	public static CameraTransform select(int preset, int id, Camera.CameraInfo cameraInfo) {
		// Preset 2 gives the ALT pair, MODE_DEFAULT (0) the DEFAULT pair, and any other value, 1
		// included, null.
		switch (preset) {
			case 2: {
				switch (cameraInfo.facing) {
					case Camera.CameraInfo.CAMERA_FACING_FRONT: {
						return ALT_FRONT;
					}
					default: {
						return ALT_BACK;
					}
				}
			}
			case CameraController.MODE_DEFAULT: {
				switch (cameraInfo.facing) {
					case Camera.CameraInfo.CAMERA_FACING_FRONT: {
						return DEFAULT_FRONT;
					}
					default: {
						return DEFAULT_BACK;
					}
				}
			}
		}
		return null;
	}

	// code: bit 2 = flipped, bits 0-1 = quarter turns
	public static enum Rotation {
		NORMAL(0), N90(1), N180(2), N270(3), FLIP(4), FLIP90(5), FLIP180(6), FLIP270(
		        7);

		/**
		 * Indexed by code; mirroring N90 (1) gives FLIP270, and mirroring any entry again returns
		 * the original.
		 */
		private static Rotation[] MIRROR_TABLE = { FLIP, FLIP270, FLIP180, FLIP90,
		        NORMAL, N270, N180, N90 };
		/**
		 * Adds one quarter turn: unflipped codes step forward (N270 to NORMAL), flipped ones step
		 * backward (FLIP to FLIP270).
		 */
		private static Rotation[] ROTATE_TABLE = { N90, N180, N270, NORMAL,
		        FLIP270, FLIP, FLIP90, FLIP180 };

		public int code;

		Rotation(int code) {
			this.code = code;
		}

		public Rotation mirrored() {
			return MIRROR_TABLE[code];
		}

		/**
		 * Applies x quarter turns, so N90.rotated(3) is NORMAL; an x of zero or less returns this
		 * unchanged.
		 */
		public Rotation rotated(int x) {
			Rotation n = this;
			while (x-- > 0)
				n = ROTATE_TABLE[n.code];
			return n;
		}

		/**
		 * Codes outside 0 to 7 fall back to NORMAL.
		 */
		public static Rotation fromCode(int code) {
			for (Rotation rot : Rotation.values()) {
				if (rot.code == code) {
					return rot;
				}
			}

			return NORMAL;
		}
	}

	@Override
	public String toString() {
		return "cameraId[" + cameraId + "]-preview[" + previewMap + "]-picture[" + pictureMap + "]-size[" + sizeIndex + "]";
	}
}
