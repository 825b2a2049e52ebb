package com.tencent.teg.network.error;

/**
 * Data from the server that cannot be parsed.
 */
public class NParseError extends NetworkError {
    private static final long serialVersionUID = 12829945017513L;

    public NParseError(String message, Throwable cause) {
        super(message, cause);
    }
}
