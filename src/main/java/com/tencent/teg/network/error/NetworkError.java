/*
 * Base of the client's network errors, carrying an error code beside the message and cause. The
 * code is fixed at construction.
 */
package com.tencent.teg.network.error;

/**
 * A network failure with its error code (0 where none is given).
 */
public class NetworkError extends Exception {
    private static final long serialVersionUID = -6812434213591840531L;

    /**
     * Only the two constructors that take a code set it; the others leave it 0.
     */
    private final int code;

    public NetworkError(String message) {
        super(message);
        this.code = 0;
    }

    public NetworkError(String message, Throwable cause) {
        super(message, cause);
        this.code = 0;
    }

    public NetworkError(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public NetworkError(int code, Throwable cause) {
        super(cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
