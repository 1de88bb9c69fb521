package com.callarel.api;

import java.io.IOException;

/**
 * How many times a failed request is sent again: attempt counts the failures so far, and a
 * request is retried while it is at most maxRetries.
 */
public class RetryPolicy {
    private final int maxRetries;

    public RetryPolicy(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public boolean shouldRetry(IOException e, int attempt) {
        return attempt <= maxRetries;
    }
}
