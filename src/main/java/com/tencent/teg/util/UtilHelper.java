package com.tencent.teg.util;

/**
 * Text helpers of the config store.
 */
public final class UtilHelper {

    private UtilHelper() {
    }

    public static boolean isEmpty(String text) {
        return NetworkUtil.isEmpty(text);
    }
}
