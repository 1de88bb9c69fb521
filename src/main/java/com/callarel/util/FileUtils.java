/*
 * File helpers: read a whole file into memory, copy through channels, delete a file or a tree
 * depth first, and create a temp file next to another. All of them catch their own I/O errors. The
 * reader and temp-file creator then return null, and the copier and deleters return nothing, so
 * callers cannot tell success from failure except by that null or by checking the file system.
 */
package com.callarel.util;

import android.util.Log;

import com.callarel.debug.DebugLogger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileUtils {

    private static final String TAG = FileUtils.class.getSimpleName();

    public static byte[] readBytes(String filepath) {
        return readBytes(new File(filepath));
    }

    /**
     * Reads the entire file into one array in 1024-byte chunks. A missing or unreadable file
     * returns null, and an empty file gives a zero-length array.
     */
    public static byte[] readBytes(File file) {
        byte[] ret = null;

        BufferedInputStream inputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            inputStream = new BufferedInputStream(new FileInputStream(file));

            int bufferSize = 1024;
            byteArrayOutputStream = new ByteArrayOutputStream(bufferSize);
            byte[] buffer = new byte[bufferSize];
            int size = 0;
            while ((size = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, size);
            }

            ret = byteArrayOutputStream.toByteArray();
        } catch (Exception e) {
            Log.e(TAG, "read byte from File Exception. ", e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, e.toString());
                }
            }
            if (byteArrayOutputStream != null) {
                try {
                    byteArrayOutputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }

        return ret;
    }

    public static void copyFile(File sourceFile, File destFile) {
        FileInputStream srcInputStream = null;
        FileOutputStream destOutputStream = null;
        try {
            srcInputStream = new FileInputStream(sourceFile);
            destOutputStream = new FileOutputStream(destFile);

            FileChannel inputChannel = srcInputStream.getChannel();
            FileChannel outputChannel = destOutputStream.getChannel();
            // Copies the whole source size in one transferTo call. The destination is created or
            // truncated by its FileOutputStream first.
            inputChannel.transferTo(0, inputChannel.size(), outputChannel);

            inputChannel.close();
            outputChannel.close();

            srcInputStream.close();
            destOutputStream.close();
        } catch (Exception e) {
            // A failure is only logged; the caller gets no signal, and the destination may be left
            // partly written.
            DebugLogger.logError(FileUtils.class, "copy file error", e);
        } finally {
            // Closing each stream also closes its channel.
            if (srcInputStream != null) {
                try {
                    srcInputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, e.toString());
                }
            }
            if (destOutputStream != null) {
                try {
                    destOutputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
    }

    /**
     * A missing file is a no-op, and the result of delete is ignored.
     */
    public static void deleteFile(String strFileName) {
        File file = new File(strFileName);

        if (file.exists()) {
            file.delete();
        }
    }

    public static void deletePath(String filepath) {
        deleteRecursively(new File(filepath));
    }

    /**
     * A path that is not an existing directory is left untouched. Files are deleted first and
     * subdirectories recursed into, so each directory is empty before its own delete.
     */
    public static void deleteRecursively(File dir) {
        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles();

            for (File file : files) {
                if (file.isFile()) {
                    file.delete();
                } else if (file.isDirectory()) {
                    deleteRecursively(file);
                }
            }

            dir.delete();
        }
    }

    /**
     * The reference file's name becomes the prefix, and a null suffix makes File.createTempFile
     * use ".tmp". The file lands in the same parent directory. A name shorter than three
     * characters throws IllegalArgumentException, which the IOException catch does not handle.
     */
    public static File createTempFileBeside(File referenceFile) {
        String prefix = referenceFile.getName();
        String suffix = null;
        File directory = referenceFile.getParentFile();

        File result = null;
        try {
            // A null parent directory makes createTempFile use the system temp directory.
            result = File.createTempFile(prefix, suffix, directory);
        } catch (IOException ex) {
            // Fail silently.
        }

        return result;
    }

}
