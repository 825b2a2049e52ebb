/*
 * Writes every log line under one tag through android.util.Log. The level methods pass their text
 * through format, which calls String.format only when arguments are given. The d variant also
 * attaches a trailing Throwable's stack trace.
 */
package com.tencent.teg.util;

import android.util.Log;

/**
 * Logs through android.util.Log under one tag. Messages with arguments are formatted with
 * String.format.
 */
public final class Logger {
    private static final String TAG = "teg_network";

    private Logger() {
    }

    /**
     * A pattern that does not match its arguments, such as %d given a string, makes String.format
     * throw. The raw pattern is then logged instead of failing the caller.
     */
    private static String format(String format, Object... args) {
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            return String.format(format, args);
        } catch (Exception e) {
            return format;
        }
    }

    public static void debug(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void info(String format, Object... args) {
        Log.i(TAG, format(format, args));
    }

    public static void warn(String format, Object... args) {
        Log.w(TAG, format(format, args));
    }

    public static void error(Throwable e, String message) {
        Log.e(TAG, message, e);
    }

    public static void error(String message, Throwable e) {
        Log.e(TAG, message, e);
    }

    /**
     * Debug log; a Throwable as the last argument is logged with its stack.
     */
    public static void d(String format, Object... args) {
        // The Throwable also stays in args. String.format ignores extra arguments, so d("get
        // operator error!", e) logs the text unchanged plus the stack.
        Throwable e = args.length > 0 && args[args.length - 1] instanceof Throwable
                ? (Throwable) args[args.length - 1] : null;
        Log.d(TAG, format(format, args), e);
    }

    /**
     * Logs at warning level, not error.
     */
    public static void printException(Throwable e, String message) {
        Log.w(TAG, message, e);
    }
}
