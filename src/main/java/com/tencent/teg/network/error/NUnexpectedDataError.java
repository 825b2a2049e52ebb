package com.tencent.teg.network.error;

/**
 * Data from the server that was not expected.
 */
public class NUnexpectedDataError extends NetworkError {
    private static final long serialVersionUID = 297332501516688L;

    public NUnexpectedDataError(String message, Throwable cause) {
        super(message, cause);
    }
}
