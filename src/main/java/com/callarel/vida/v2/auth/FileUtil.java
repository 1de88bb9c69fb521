/*
 * Static stream and file helpers: deleting a directory tree, copying one stream into another in 8
 * KB chunks, and closing streams while ignoring IOException.
 */
package com.callarel.vida.v2.auth;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

	static public boolean deleteRecursive(File d) {
		boolean success = false;
		
		// A plain file or a missing path returns false untouched. Children go first because
		// File.delete fails on a non-empty directory, so the result reflects only the final
		// delete.
		if(d.exists() && d.isDirectory()) {
			File[] files = d.listFiles();
			for(File f : files) {
				if(f.isDirectory())
					deleteRecursive(f);
				else
					f.delete();
			}
			
			success = d.delete();
		}
		
		return success;
	}
	
	static public int copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[8 * 1024];
        long count = 0;
        int n = 0;
        // read returns -1 at end of stream, and the byte total copied is returned.
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return (int)count;
    }
	
	static public void closeQuietly(OutputStream output) {
        try {
            if (output != null)
                output.close();
        } catch (IOException ioe) {
            // ignore
        }
    }

    static public void closeQuietly(InputStream input) {
        try {
            if (input != null)
                input.close();
        } catch (IOException ioe) {
            // ignore
        }
    }
	
}
