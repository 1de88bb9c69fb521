package com.callarel.vida.net;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * <code>MultipartProgressEntity</code> is a {@link MultipartEntity} that
 * reports the number of bytes written while it is sent.
 */
public class MultipartProgressEntity extends MultipartEntity {
    /**
     * <code>ProgressListener</code> callback provides means for outputting the
     * transfer progress to the user interface.
     * <p>
     * It is invoked by the {@link ProgressOutputStream} as data is written.
     */
    public interface ProgressListener {
        /**
         * Called while the HTTP entity is being written out.
         * 
         * @param uploaded
         *            the number of bytes written so far
         */
        public void onProgress(long uploaded);
    }

    /**
     * Must be non-null, since it is called on every write.
     */
    private final ProgressListener listener;
    
    public MultipartProgressEntity(final HttpMultipartMode mode, final String boundary, final Charset charset, final ProgressListener listener) {
        super(mode, boundary, charset);
        this.listener = listener;
    }
    
    @Override
    public void writeTo(OutputStream out) throws IOException {
        // A new counting stream is made per call, so a resent entity counts again from zero.
        super.writeTo(new ProgressOutputStream(out, listener));
    }
    
	public static class ProgressOutputStream extends FilterOutputStream {
		private final ProgressListener listener;
        private long written;

        public ProgressOutputStream(OutputStream out, ProgressListener listener) {
            super(out);
            this.listener = listener;
            written = 0L;
        }
        
        /**
         * Reports the running total after each chunk. Example: one call with len 5000, starting
         * from 0, reports 2048, 4096, then 5000.
         */
        @Override
        public void write(byte[] buffer, int off, int len) throws IOException {
        	int currentOffset = 0;
            // write in chunks of at most 2048 bytes so progress is reported often
            while(len > currentOffset) {
            	int chunkSize = len - currentOffset;
            	if(chunkSize > 2048) {
            		chunkSize = 2048;
            	}
            	
            	out.write(buffer, off + currentOffset, chunkSize);
            	currentOffset += chunkSize;
            	
            	written += chunkSize;
                listener.onProgress(written);
            }
        }
          
        @Override
        public void write(int oneByte) throws IOException {
            // Single-byte writes report after every byte.
            out.write(oneByte);
            
            written++;
            listener.onProgress(written);
        }
	}
}
