/*
 * Maps draft and upload files to paths under the app's files directory, and saves or loads
 * MomentData and PhotoData there with Java object serialization. getDirectory uses external app
 * storage when it is writable and available, otherwise internal storage, and creates the requested
 * subdirectory. The draft and upload helpers build on it, and uploads get one subfolder per moment
 * id. The read and write methods log failures instead of throwing, so callers see only a null
 * result or a missing file.
 */
package com.callarel.vida.media;

import android.util.Log;

import com.callarel.util.FileUtils;
import com.callarel.vida.VidaApp;
import com.callarel.vida.upload.MomentData;
import com.callarel.vida.upload.PhotoData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FileStorage {
    private static final String TAG = FileStorage.class.getSimpleName();


    /**
     * Returns the directory dirType under the chosen storage root, creating it and any parents if
     * absent; the mkdirs result is not checked, so the returned File may not exist.
     */
    public static File getDirectory(String dirType)
    {
        StringBuffer path = new StringBuffer();
        // External app storage is preferred, but getExternalFilesDir can return null when the
        // volume is unavailable, so internal storage is the fallback in both branches.
        if (VidaApp.isExternalStorageWritable()) {
            File extFile = VidaApp.getInstance().getExternalFilesDir(null);
            if (extFile != null)
                path.append(extFile.getAbsolutePath());
            else
                path.append(VidaApp.getInstance().getFilesDir().getAbsolutePath());
        } else {
            path.append(VidaApp.getInstance().getFilesDir().getAbsolutePath()) ;
        }

        path.append(File.separator).append(dirType);

        File dir = new File(path.toString());
        // A plain file already at this path fails isDirectory, and mkdirs cannot replace it.
        if (!dir.exists() || !dir.isDirectory()) {
            dir.mkdirs();
        }

        return dir;
    }


    /**
     * Each call re-runs getDirectory, so the folder is recreated if it was deleted.
     */
    public static File getDraftDirectory()
    {
        return getDirectory("draft_library");
    }

    public static void clearDraftDirectory()
    {
        // Removed through FileUtils.deleteRecursively; the next getDirectory call recreates the
        // folder if it is gone.
        File dir = getDirectory("draft_library");
        FileUtils.deleteRecursively(dir);
    }

    /**
     * Gives upload_library/<momentId>, created on demand; momentId is used verbatim as a path
     * segment.
     */
    public static File getUploadDirectory(String momentId)
    {
        File uploadRootDir = getDirectory("upload_library");
        StringBuffer path = new StringBuffer();
        path.append(uploadRootDir.getAbsolutePath());
        path.append(File.separator).append(momentId);

        File dir = new File(path.toString());
        if (!dir.exists() || !dir.isDirectory()) {
            dir.mkdirs();
        }

        return dir;
    }

    /**
     * Path inside the moment's upload folder: "moment" and "thumbnail" are fixed names that ignore
     * activityId, and any other type is the type followed directly by activityId, e.g. "photo" and
     * "42" give "photo42". The file itself is not created.
     */
    public static File getMomentFile(String momentId, String activityId, String fileType)
    {
        File uploadDir = getUploadDirectory(momentId);
        StringBuffer path = new StringBuffer();
        path.append(uploadDir.getAbsolutePath());
        path.append(File.separator);

        // fileType must not be null, since equals is called on it.
        if( fileType.equals("moment") ) {
            path.append("moment");
        } else if( fileType.equals("thumbnail") ) {
            path.append("thumbnail");
        } else {
            path.append(fileType).append(activityId);
        }

        return new File(path.toString());
    }

    /**
     * Same naming as getMomentFile, but in the shared draft_library root with no per-moment
     * folder, so each draft name maps to one path only.
     */
    public static File getDraftFile(String activityId, String fileType)
    {
        File draftRootDir = getDirectory("draft_library");
        StringBuffer path = new StringBuffer();
        path.append(draftRootDir.getAbsolutePath());
        path.append(File.separator);

        if( fileType.equals("moment") ) {
            path.append("moment");
        } else if( fileType.equals("thumbnail") ) {
            path.append("thumbnail");
        } else {
            path.append(fileType).append(activityId);
        }

        return new File(path.toString());
    }

    /**
     * Returns null when the file is missing, is not a regular file, cannot be read, or holds an
     * object of another class (the failed cast is caught).
     */
    public static MomentData readMoment(File file)
    {
        MomentData input = null;

        if (file.exists() && file.isFile()) {
            ObjectInputStream inStream = null;
            FileInputStream fileStream = null;
            try {

                fileStream = new FileInputStream(file);
                // Reading the stream header can throw here, leaving inStream null, so the branch
                // below closes the raw file stream instead.
                inStream = new ObjectInputStream(fileStream);
                input =  (MomentData)inStream.readObject();
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
            } finally {
                // Closing the object stream also closes the wrapped file stream, so only one of
                // the two needs closing.
                if (inStream != null) {
                    try {
                        inStream.close();
                    } catch (IOException e) {
                        Log.e(TAG, e.toString(), e);
                    }
                } else if (fileStream != null) {
                    try {
                        fileStream.close();
                    } catch (IOException e) {
                        Log.e(TAG, e.toString(), e);
                    }
                }
            }
        }

        return input;
    }

    /**
     * Any existing file is removed before writing; a failed write is only logged, leaving a
     * missing or partial file.
     */
    public static void writeMoment(File file, MomentData input)
    {
        if (file.exists() && file.isFile()) {
            file.delete();
        }

        ObjectOutputStream outStream = null;
        try {
            outStream = new ObjectOutputStream(new FileOutputStream(file));
            // The whole object graph of input must be Serializable, or writeObject throws and the
            // error is only logged.
            outStream.writeObject(input);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    Log.e(TAG, e.toString(), e);
                }
            }

        }
    }

    /**
     * Same behaviour as readMoment, for PhotoData.
     */
    public static PhotoData readPhoto(File file)
    {
        PhotoData input = null;

        if (file.exists() && file.isFile()) {
            ObjectInputStream inStream = null;
            FileInputStream fileStream = null;
            try {

                fileStream = new FileInputStream(file);
                inStream = new ObjectInputStream(fileStream);
                input =  (PhotoData)inStream.readObject();
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
            } finally {
                if (inStream != null) {
                    try {
                        inStream.close();
                    } catch (IOException e) {
                        Log.e(TAG, e.toString(), e);
                    }
                } else if (fileStream != null) {
                    try {
                        fileStream.close();
                    } catch (IOException e) {
                        Log.e(TAG, e.toString(), e);
                    }
                }
            }
        }

        return input;
    }

    /**
     * Same behaviour as writeMoment, for PhotoData.
     */
    public static void writePhoto(File file, PhotoData input)
    {
        if (file.exists() && file.isFile()) {
            file.delete();
        }

        ObjectOutputStream outStream = null;
        try {
            outStream = new ObjectOutputStream(new FileOutputStream(file));
            outStream.writeObject(input);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    Log.e(TAG, e.toString(), e);
                }
            }

        }
    }
}
