/*
 * Stores API response bodies on disk, one serialized file per URL named by the MD5 of the URL,
 * together with the time each was written. getIfFresh returns a body only while its age is below
 * the lifetime ApiConfig gives the api type. put overwrites the file, remove deletes one file and
 * clearAll deletes them all. Any read error counts as a cache miss.
 */
package com.callarel.vida.v2.api;

import android.text.TextUtils;

import com.callarel.util.DeviceUtils;
import com.callarel.vida.VidaApp;
import com.callarel.vida.media.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ResponseCache {
	
	/**
	 * Returns null for an empty url, a missing or unreadable file, or an entry whose age has
	 * reached the timeout. ApiRequestTask treats that null as a miss.
	 */
	public static String getIfFresh(String url, ApiConfig.ApiType api){
		if (!TextUtils.isEmpty(url)) {
			CacheEntry entry = readEntry(url);
			if (entry != null) {
				long timeout = ApiConfig.getTimeout(api);
				// Age uses wall-clock time, so if the clock moves backwards the age goes negative
				// and the entry stays fresh.
				long age = System.currentTimeMillis() - entry.getTimestamp();
				if (age < timeout){
					return entry.getContent();
				}
			}
		}
		return null;
	}
	
	public static void put(String url, String content){
		// The timestamp is taken here, at the moment the body is stored.
		CacheEntry entry = new CacheEntry(content);
		
		if (!TextUtils.isEmpty(url)) {
			writeEntry(url, entry);
		}
	}
	
	public static void clearAll(){
		IoUtils.deleteRecursive(cacheDir());
	}
	
	public static void remove(String url){
		File file  = fileFor(url);
		file.delete();
	}
	
	private static CacheEntry readEntry(String id){
		FileInputStream fis = null;
		try{
			fis = IoUtils.openInput(fileFor(id));
			ObjectInputStream in = new ObjectInputStream(fis);
			return (CacheEntry) in.readObject();
		}catch(IOException e){
			return null;
		}catch(ClassNotFoundException ex){
			return null;
		}finally{
			if (fis!=null) {
				try {
					fis.close();
				} catch (IOException ioe) {
					// ignoring IOException while closing stream
				}
			}
		}
	}
	
	private static void writeEntry(String id, CacheEntry entry){
		File file = fileFor(id);
		// The old file is removed first, and again on a write error, so that readEntry never meets
		// a half-written file.
		file.delete();
		FileOutputStream fos = null;
		try{
			fos = IoUtils.openOutput(file);
			ObjectOutputStream out = new ObjectOutputStream(fos);
			out.writeObject(entry);
		}catch(IOException e){
			file.delete();
		}finally{
			if(fos!=null)
				try {
					fos.close();
				} catch (IOException ioe) {
					// ignoring IOException while closing stream
				}
		}
	}
  
    private static File fileFor(String url) {
        // Hashing the url gives a filename free of path characters. The directory is created on
        // demand.
        String filename = DeviceUtils.md5(url);
        File dir = cacheDir();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, filename);
    }
    
    private static File cacheDir() {
    	File cacheDir = null;
        // The directory is chosen on every call, so if external storage stops being writable,
        // lookups move to the internal cache and no longer find earlier entries.
        if (VidaApp.isExternalStorageWritable()) {
        	cacheDir = new File(VidaApp.getInstance().getExternalCacheDir(), "api_cache");
        } else {
            cacheDir = new File(VidaApp.getInstance().getCacheDir(), "api_cache");
        }
        return cacheDir;
    }
    
    private static class CacheEntry implements Serializable{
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
