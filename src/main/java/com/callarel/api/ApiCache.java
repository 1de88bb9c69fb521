/*
 * Caches API response strings on disk, one serialized file per id under the "api_cache" cache
 * area, and serves them back only while they are younger than the endpoint's timeout from
 * ApiConfig. put stamps content with the current time and passes it to store, which replaces the
 * file; read loads the entry through readEntry and checks its age.
 */
package com.callarel.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import com.callarel.vida.media.IoUtils;

public class ApiCache {
    public static void remove(String id) {
        File file = IoUtils.getCacheFile(id, "api_cache");
        file.delete();
    }

    /**
     * Returns null for a null id, a missing or unreadable file, or an expired entry. For example,
     * with the default one-day timeout of 86,400,000 ms, an entry written 25 hours ago is not
     * returned, but its file is left on disk.
     */
    public static String read(String id, ApiConfig.Endpoint api) {
        if (id != null) {
            CacheEntry cache = readEntry(id);
            if (cache != null) {
                long timeout = ApiConfig.getTimeout(api);
                long now = System.currentTimeMillis();
                if (now - cache.getTimestamp() < timeout) {
                    return cache.getContent();
                }
            }
        }
        return null;
    }

    public static void put(String id, String content) {
        CacheEntry cache = new CacheEntry(content);
        if (id != null && cache != null) {
            store(id, cache);
        }
    }

    /**
     * Any I/O or deserialization failure is caught and becomes null, so a corrupt file is handled
     * the same as a cache miss.
     */
    private static CacheEntry readEntry(String id) {

        FileInputStream fis = null;
        try {
            fis = IoUtils.openInput(IoUtils.getCacheFile(id, "api_cache"));
            ObjectInputStream in = new ObjectInputStream(fis);
            return (CacheEntry) in.readObject();

        } catch (IOException e) {
        } catch (ClassNotFoundException e) {
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }

        }
        return null;
    }

    private static void store(String id, CacheEntry cache) {
        FileOutputStream fos = null;
        File file = IoUtils.getCacheFile(id, "api_cache");
        // Deleting first means a failed write leaves no old entry behind, and the catch block also
        // deletes any partly written file.
        file.delete();
        try {

            fos = IoUtils.openOutput(file);
            ObjectOutputStream out = new ObjectOutputStream(fos);
            out.writeObject(cache);

        } catch (IOException e) {
            file.delete();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static class CacheEntry implements Serializable {

        private String content;
        private long timestamp;

        public CacheEntry(String content) {
            this.content = content;
            this.timestamp = System.currentTimeMillis();
        }

        public String getContent() {
            return content;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }
}
