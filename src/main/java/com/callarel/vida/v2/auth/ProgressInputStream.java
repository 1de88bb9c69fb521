package com.callarel.vida.v2.auth;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Wraps a download stream; reads and close() pass through to the wrapped stream.
 */
public class ProgressInputStream extends FilterInputStream {

    public ProgressInputStream(InputStream in) {
        super(in);
    }
}
