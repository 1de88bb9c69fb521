package com.callarel.vida.net;

/**
 * Receives the running total of bytes written, not a per-write count.
 */
public interface ProgressCallback {

    /**
    * Called while the HTTP entity is being written out.
    *
    * @param uploaded the number of bytes written so far
    */
    public void onProgress(long uploaded);
}
