/*
 * Keeps a timeout and a retry count that grow on each retry call until the count passes
 * maxRetries; then the caller's error is rethrown. reset restores both to their start values.
 */
package com.tencent.teg.network.retry;

import com.tencent.teg.network.error.NetworkError;

/**
 * Allows maxRetries retries; each one grows the timeout by timeout x backoffMultiplier.
 */
public class DefaultRetryRule implements RetryRule {
    private final int initialTimeoutMs;
    private final int maxRetries;
    private final float backoffMultiplier;
    private int currentTimeoutMs;
    private int currentRetryCount;

    public DefaultRetryRule(int initialTimeoutMs, int maxRetries, float backoffMultiplier) {
        this.initialTimeoutMs = initialTimeoutMs;
        this.maxRetries = maxRetries;
        this.backoffMultiplier = backoffMultiplier;
        reset();
    }

    @Override
    public int getCurrentTimeout() {
        return currentTimeoutMs;
    }

    @Override
    public int getCurrentRetryCount() {
        return currentRetryCount;
    }

    @Override
    public void retry(NetworkError error) throws NetworkError {
        currentRetryCount++;
        // The timeout grows before the limit check and is truncated to int. For example, 1000 ms
        // with multiplier 1.0 becomes 2000, then 4000. With maxRetries 2 the third call throws and
        // leaves the count at 3.
        currentTimeoutMs += (int) (currentTimeoutMs * backoffMultiplier);
        if (currentRetryCount > maxRetries) {
            throw error;
        }
    }

    @Override
    public void reset() {
        currentTimeoutMs = initialTimeoutMs;
        currentRetryCount = 0;
    }
}
