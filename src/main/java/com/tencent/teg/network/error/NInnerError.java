/*
 * Marks an error that arose inside the client; the error code stays 0.
 */
package com.tencent.teg.network.error;

/**
 * An error inside the client.
 */
public class NInnerError extends NetworkError {
    private static final long serialVersionUID = 182442521213278L;

    public NInnerError(String message, Throwable cause) {
        super(message, cause);
    }
}
