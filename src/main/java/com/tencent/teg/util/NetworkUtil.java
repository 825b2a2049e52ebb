package com.tencent.teg.util;

/**
 * Small helpers of the network code.
 */
public final class NetworkUtil {

    private NetworkUtil() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /**
     * The bytes as hex, two digits each.
     */
    public static String bytesToString(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(String.format("%02x", b & 0xFF));
        }
        return builder.toString();
    }
}
