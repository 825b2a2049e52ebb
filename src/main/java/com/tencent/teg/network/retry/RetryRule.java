package com.tencent.teg.network.retry;

import com.tencent.teg.network.error.NetworkError;

/**
 * Timeout and retry policy of a request or a connect.
 */
public interface RetryRule {

    int getCurrentTimeout();

    int getCurrentRetryCount();

    /**
     * Counts one more attempt; throws the error once the attempts are spent.
     */
    void retry(NetworkError error) throws NetworkError;

    void reset();
}
