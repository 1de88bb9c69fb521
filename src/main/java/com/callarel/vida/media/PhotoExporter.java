/*
 * Saves camera images to storage as JPEG files and rewrites their EXIF metadata with Sanselan. Raw
 * bytes or a Bitmap first go to one scratch file, currentPhotoFile in tmpDir. writeExif then
 * builds an output set from ExportInfo.metadata, replaces the author, software, size, description
 * and date fields, adds a location when the source has none, and streams the scratch JPEG with
 * that set to ExportInfo.outputUri. ExportInfo carries both the inputs and the result: outputUri
 * ends null when the export fails. resizeForUpload separately re-encodes an image into uploadFile,
 * and each call reuses these fixed static paths.
 */
package com.callarel.vida.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;

import com.callarel.app.DeviceInfo;
import com.callarel.debug.DebugLogger;
import com.callarel.util.BitmapUtil;
import com.callarel.util.FileUtils;
import com.callarel.util.StorageUtils;
import com.callarel.vida.VidaApp;
import com.callarel.vida.v2.config.SessionStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;
import org.apache.sanselan.formats.tiff.constants.TiffFieldTypeConstants;
import org.apache.sanselan.formats.tiff.constants.TiffTagConstants;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

public class PhotoExporter {

	/**
	 * One export's inputs and outcome; description defaults to "unknown" and both coordinates to
	 * NaN when the caller sets nothing.
	 */
	public static class ExportInfo {
		public String description = "unknown";
		public float latitude = Float.NaN;
		public float longitude = Float.NaN;
		/**
		 * Destination of the export. writeExif fills in a timestamped DCIM file when this is null
		 * and sets it to null on failure, so callers read it afterwards to learn whether the
		 * export succeeded.
		 */
		public Uri outputUri;
		/**
		 * writeExif casts this to JpegImageMetadata and reads its EXIF; any other value makes the
		 * rewrite step throw, and the rename fallback runs.
		 */
		public IImageMetadata metadata;
		/**
		 * Optional second destination; the finished file is copied there only when outputUri
		 * survived the export.
		 */
		public Uri copyUri;
	}

	public static File storageDir = StorageUtils.getAppExternalDir("storage_library");
	public static File tmpDir = StorageUtils.getAppExternalDir("tmp");
	public static File extraFile = new File(tmpDir, "extra.jpg");
	/**
	 * Scratch JPEG shared by saveTempPhoto and writeExif; writeExif deletes it only after a
	 * successful EXIF rewrite.
	 */
	public static File currentPhotoFile = new File(tmpDir, "currentPhoto.jpg");

	/**
	 * Fixed output of resizeForUpload, overwritten on every call.
	 */
	public static File uploadFile = new File(tmpDir, "uploadImage.jpg");
	/**
	 * Creates tmpDir if needed, writes the bytes over currentPhotoFile and returns a file Uri to
	 * it, or null after an I/O error. A later save or export overwrites the same file, so the Uri
	 * must be used before then.
	 */
	public static Uri saveTempPhoto(final byte[] data) {
		if (!tmpDir.exists()) {
			tmpDir.mkdirs();
		}
		try {
			if (!currentPhotoFile.exists()) currentPhotoFile.createNewFile();
			FileOutputStream fos = new FileOutputStream(currentPhotoFile);
			try {
				fos.write(data);
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			DebugLogger.logError(PhotoExporter.class, "tempory photo error", e);
			return null;
		}
		return Uri.fromFile(currentPhotoFile);
	}

	/** The set without the directories of the given type (Sanselan 0.97 can't remove one in place). */
	private static TiffOutputSet removeDirectory(TiffOutputSet set, int type) throws ImageWriteException {
		// Builds a new set with the same byte order and adds back each directory whose type
		// differs, leaving the passed set unchanged.
		TiffOutputSet copy = new TiffOutputSet(set.byteOrder);
		for (Object dir : set.getDirectories()) {
			if (((TiffOutputDirectory) dir).type != type) {
				copy.addDirectory((TiffOutputDirectory) dir);
			}
		}
		return copy;
	}

	private static void updateFieldString(TiffOutputSet set, TiffOutputDirectory dir, TagInfo tag, String value) throws ImageWriteException {
		// Removing first makes the new value replace any existing one rather than sit beside it.
		dir.removeField(tag);
		// create(tag, order, String) refuses ASCII tags in Sanselan 0.97, so the field is built here
		byte[] bytes = TiffFieldTypeConstants.FIELD_TYPE_ASCII.writeData(value, set.byteOrder);
		dir.add(new TiffOutputField(tag, TiffFieldTypeConstants.FIELD_TYPE_ASCII, bytes.length, bytes));
	}

	private static void updateFieldNumber(TiffOutputSet set, TiffOutputDirectory dir, TagInfo tag, int value) throws ImageWriteException {
		dir.removeField(tag);
		// Replaces the tag with a single integer value encoded in the set's byte order.
		dir.add(TiffOutputField.create(tag, set.byteOrder, Integer.valueOf(value)));
	}

	/**
	 * Compresses bmp at JPEG quality 100 into currentPhotoFile and recycles it, so the bitmap
	 * can't be used after this call. It then rewrites the file with edited EXIF into outputUri. If
	 * the metadata step throws, the unedited scratch file is renamed to outputUri's path instead,
	 * and outputUri becomes null if that also fails.
	 */
	public static void writeExif(Context context, Bitmap bmp, final ExportInfo info) {

		if (info.outputUri == null) {
			info.outputUri = Uri.fromFile(new File(StorageUtils.getVidaDcimDir(),
					"vida_" + new Date().getTime()+ ".jpg"));
		}
		// Size is read before recycle so the EXIF dimension fields can still be filled later.
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		try {
			if (!currentPhotoFile.exists()) currentPhotoFile.createNewFile();
			FileOutputStream out = new FileOutputStream(currentPhotoFile);
			try {
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
			} finally {
				out.close();
			}
			bmp.recycle();
		} catch (Exception e) {
			DebugLogger.logError(PhotoExporter.class, "export file error", e);
			info.outputUri = null;
		}
		try {
			final JpegImageMetadata jpegMetadata = (JpegImageMetadata)info.metadata;
			final TiffImageMetadata exif = jpegMetadata.getExif();
			TiffOutputSet outputSet = exif.getOutputSet();

			// Drops every directory of types 1, 2 and 3 copied from the source before the root and
			// EXIF directories are fetched or created below.
			outputSet = removeDirectory(outputSet, 1);
			outputSet = removeDirectory(outputSet, 1);
			outputSet = removeDirectory(outputSet, 2);
			outputSet = removeDirectory(outputSet, 3);
			outputSet = removeDirectory(outputSet, 2);

			TiffOutputDirectory root = outputSet.getOrCreateRootDirectory();
			TiffOutputDirectory exifDir = outputSet.getOrCreateExifDirectory();

			//artist & copyright:
			if (SessionStore.hasCredentials()) {
				updateFieldString(outputSet, root, TiffTagConstants.TIFF_TAG_ARTIST,
						SessionStore.getUserName());
				updateFieldString(outputSet, root, TiffTagConstants.TIFF_TAG_COPYRIGHT,
						SessionStore.getUserName());

				updateFieldString(outputSet, exifDir, ExifTagConstants.EXIF_TAG_ARTIST,
						SessionStore.getUserName());
				updateFieldString(outputSet, exifDir, ExifTagConstants.EXIF_TAG_COPYRIGHT,
						SessionStore.getUserName());

				updateFieldString(outputSet, exifDir, ExifTagConstants.EXIF_TAG_OWNER_NAME, 
						SessionStore.getUserName());
			}
			// The user comment is dropped in every case, with or without credentials.
			exifDir.removeField(ExifTagConstants.EXIF_TAG_USER_COMMENT);

			//software:
			String software = String.format("VIDA Android %s", DeviceInfo.versionName);
			// One version string fills the root and EXIF software fields and the converter tag.
			updateFieldString(outputSet, root, TiffTagConstants.TIFF_TAG_SOFTWARE, software);
			updateFieldString(outputSet, exifDir, ExifTagConstants.EXIF_TAG_CONVERTER, software);
			updateFieldString(outputSet, exifDir, ExifTagConstants.EXIF_TAG_SOFTWARE, software);

			updateFieldNumber(outputSet, exifDir, ExifTagConstants.EXIF_TAG_CUSTOM_RENDERED, 1);
			updateFieldNumber(outputSet, exifDir, ExifTagConstants.EXIF_TAG_ORIENTATION, 1);


			// Sizes come from the bitmap as written, so a 1920 by 1080 bmp sets all four size
			// fields to 1920 and 1080, whatever the source metadata said.
			updateFieldNumber(outputSet, root, TiffTagConstants.TIFF_TAG_IMAGE_WIDTH, width);
			updateFieldNumber(outputSet, root, TiffTagConstants.TIFF_TAG_IMAGE_LENGTH, height);
			updateFieldNumber(outputSet, exifDir, ExifTagConstants.EXIF_TAG_EXIF_IMAGE_WIDTH, width);
			updateFieldNumber(outputSet, exifDir, ExifTagConstants.EXIF_TAG_EXIF_IMAGE_LENGTH, height);


			// description:
			updateFieldString(outputSet, exifDir, ExifTagConstants.EXIF_TAG_IMAGE_DESCRIPTION, info.description);

			// date time:
			SimpleDateFormat simpledf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
			// One timestamp in the device's default zone fills all three date fields below, so
			// they always match.
			simpledf.setTimeZone(TimeZone.getDefault());
			String datetime = simpledf.format(new Date());

			updateFieldString(outputSet, root, TiffTagConstants.TIFF_TAG_DATE_TIME, datetime);
			updateFieldString(outputSet, exifDir, ExifTagConstants.EXIF_TAG_CREATE_DATE, datetime);
			updateFieldString(outputSet, exifDir, ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL, datetime);

			// location:
			TiffImageMetadata.GPSInfo gps = jpegMetadata.getExif().getGPS();
			// GPS data already in the source is kept; only without it is the last tracked location
			// written, and nothing is written when no location is known.
			if (gps == null) {
				Location loc = VidaApp.getLocationTracker().getLastLocation();
				if (loc != null) {
					outputSet.setGPSInDegrees(loc.getLongitude(), loc.getLatitude());
				}
			}
			DebugLogger.logTest("photo store save uri " + info.outputUri);
			new ExifRewriter().updateExifMetadataLossy(currentPhotoFile, 
					context.getContentResolver().openOutputStream(info.outputUri), outputSet);
			// The scratch file is deleted only on success; on failure it is the file the fallback
			// renames.
			currentPhotoFile.delete();
		} catch (Exception e) {
			DebugLogger.logError(PhotoExporter.class, "rewrite exif error", e);
			try {
				// This File is only logged, but building it from a Uri that isn't a file Uri
				// throws, which lands in the catch below and leaves outputUri null.
				File f = new File(new URI(info.outputUri.toString()));
				DebugLogger.logTest("tmp photo " + f);
				// A false result from renameTo marks the export failed.
				if (!currentPhotoFile.renameTo(new File(info.outputUri.getPath()))) {
					info.outputUri = null;
				}
			} catch (Exception e2) {
				DebugLogger.logError(PhotoExporter.class, "rename error", e2);
				info.outputUri = null;
			}
		}
		// Both Uris are turned into paths here, so the copy works only for file Uris.
		if (info.copyUri != null && info.outputUri != null) {
			FileUtils.copyFile(new File(info.outputUri.getPath()),
					new File(info.copyUri.getPath()));
		}
	}

	/**
	 * Decodes src scaled to width and height through BitmapUtil, writes it as JPEG quality 90 to
	 * uploadFile and returns that file. Any failure returns null, and the finally block recycles
	 * the bitmap on both paths.
	 */
	public static File resizeForUpload(Uri src, int width, int height) {
		Bitmap resized = null;
		try {
			resized = BitmapUtil.decodeUriWithOrientation(
					VidaApp.getInstance(), src, width, height);
			FileOutputStream out = new FileOutputStream(uploadFile);
			try {
				resized.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
			return uploadFile;
		} catch (Exception e) {
			return null;
		} finally {
			// resized stays null when decoding throws, so it is recycled only if it was created.
			if (resized != null) {
				resized.recycle();
			}
		}
	}
}
