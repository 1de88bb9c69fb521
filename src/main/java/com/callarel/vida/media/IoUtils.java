package com.callarel.vida.media;

import com.callarel.cache.CacheManager;
import com.callarel.util.DeviceUtils;
import com.callarel.vida.v2.auth.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File and stream helpers shared by the caches, the request classes and the bitmap code.
 */
public class IoUtils {

    /** The file for id in the cache folder dir: the name is the md5 of the id. */
    public static File getCacheFile(String id, String dir) {
        return new File(CacheManager.getCacheDir(dir), DeviceUtils.md5(id));
    }

    public static FileInputStream openInput(File file) throws FileNotFoundException {
        return new FileInputStream(file);
    }

    public static FileOutputStream openOutput(File file) throws FileNotFoundException {
        return new FileOutputStream(file);
    }

    public static FileInputStream openInputStream(File file) throws FileNotFoundException {
        return openInput(file);
    }

    public static FileOutputStream openOutputStream(File file) throws FileNotFoundException {
        return openOutput(file);
    }

    /** Reads the stream to its end as UTF-8 text; the stream stays open. */
    public static String readString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toString("UTF-8");
    }

    public static String readStream(InputStream in) throws IOException {
        return readString(in);
    }

    public static int copy(InputStream in, OutputStream out) throws IOException {
        return FileUtil.copyStream(in, out);
    }

    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // ignore
        }
    }

    public static void closeInput(InputStream in) {
        FileUtil.closeQuietly(in);
    }

    public static void closeOutput(OutputStream out) {
        FileUtil.closeQuietly(out);
    }

    public static boolean deleteRecursive(File dir) {
        return FileUtil.deleteRecursive(dir);
    }
}
