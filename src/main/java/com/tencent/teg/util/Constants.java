/*
 * Gathers the library's defaults as compile-time constants: request tags, report type names,
 * heartbeat and timeout times, retry counts, queue, buffer and thread sizes per network kind,
 * server addresses, and HTTP and upload settings. Nothing is computed at run time; values are
 * plain literals or products such as 180 * 1000.
 */
package com.tencent.teg.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Defaults and names. Times are in ms, sizes in bytes. The server names are placeholders: the
 * app's config points the client at its servers (see ConstantUtil.updateConfig).
 */
public final class Constants {

    /**
     * Private, so the class is never instantiated.
     */
    private Constants() {
    }

    public static final String SDK_VERSION = "1.0.0";

    public static final boolean TCP_ENABLED = true;

    public static final String DEFAULT_ENV = "online";

    /* request tags */
    public static final String TCP_CONN = "tcp_conn";
    public static final String TCP_HEARTBEAT = "tcp_heartbeat";
    public static final String TCP_NOACK = "tcp_noack";
    public static final String TCP_ONEWAY = "tcp_oneway";
    public static final String TCP_SEND_ONLY = "tcp_send_only";
    public static final String TCP_BYPASS = "tcp_bypass";
    public static final String TCP_BYPASS_SECONDARY = "tcp_bypass_secondary";

    /* report types */
    public static final String TCP_CONNECT_REPORT = "tcp_connect";
    public static final String TCP_REPORT_TYPE = "tcp";
    public static final String REPORT_TYPE_TCP = "tcp_race";
    public static final String REPORT_TYPE_PUBLISH = "tcp_publish";
    public static final String CONN_FAIL = "tcp_conn_fail";

    /* heartbeat interval bounds: UPLOAD_LEVEL the lower, NETWORK_LEVEL the upper */
    public static final int UPLOAD_LEVEL_SLOW = 60 * 1000;
    public static final int UPLOAD_LEVEL_FAST = 90 * 1000;
    public static final int NETWORK_LEVEL_SLOW = 240 * 1000;
    public static final int NETWORK_LEVEL_FAST = 300 * 1000;

    /**
     * 180000 ms, three minutes, lies between the lowest bound of 60000 and the highest of 300000.
     */
    public static final int DEFAULT_TCP_HEARTBEAT_INTERVAL = 180 * 1000;
    public static final int DEFAULT_TCP_WIFI_HEART = 180 * 1000;
    /**
     * Mobile's 120000 ms is shorter than Wi-Fi's 180000 ms.
     */
    public static final int DEFAULT_TCP_MOBILE_HEART = 120 * 1000;

    public static final int DEFAULT_TCP_CONN_TIMEOUT = 10 * 1000;
    /**
     * Mobile connects get 15000 ms, against the general 10000 ms.
     */
    public static final int DEFAULT_TCP_MOBILE_CONN_TIMEOUT = 15 * 1000;
    public static final int DEFAULT_TCP_WIFI_READ_TIMEOUT = 30 * 1000;
    public static final int DEFAULT_TCP_MOBILE_READ_TIMEOUT = 60 * 1000;
    /**
     * Request timeouts shrink as networks get faster: 2G 30000, 3G 20000, 4G 15000, Wi-Fi 10000.
     * The general default equals the 4G value.
     */
    public static final int DEFAULT_TCP_REQUEST_TIMEOUT = 15 * 1000;
    public static final int DEFAULT_TCP_WIFI_REQUEST_TIMEOUT = 10 * 1000;
    public static final int DEFAULT_TCP_2G_REQUEST_TIMEOUT = 30 * 1000;
    public static final int DEFAULT_TCP_3G_REQUEST_TIMEOUT = 20 * 1000;
    public static final int DEFAULT_TCP_4G_REQUEST_TIMEOUT = 15 * 1000;
    /**
     * 86400000 ms, one day.
     */
    public static final int DEFAULT_OPTIMAL_IP_TIMEOUT = 24 * 60 * 60 * 1000;

    /**
     * Under DefaultRetryRule's limit check, 2 retries means three attempts in total before the
     * error is thrown.
     */
    public static final int DEFAULT_TCP_MAX_RETRIES = 2;
    /**
     * In DefaultRetryRule's formula a factor of 1.0 doubles the timeout on each retry, for example
     * 15000, then 30000, then 60000.
     */
    public static final float DEFAULT_TCP_BACKOFF_FACTOR = 1.0f;

    /**
     * Wi-Fi allows twice the mobile queue length, 64 against 32.
     */
    public static final int DEFAULT_TCP_WIFI_QUEUE_COUNT = 64;
    public static final int DEFAULT_TCP_MOBILE_QUEUE_COUNT = 32;
    /**
     * 65536 bytes each for reading and writing.
     */
    public static final int DEFAULT_TCP_READ_BUFFER_SIZE = 64 * 1024;
    public static final int DEFAULT_TCP_WRITE_BUFFER_SIZE = 64 * 1024;
    public static final int DEFAULT_TCP_TRAFFIC_CLASS = 0x10;

    /**
     * Thread counts come in core and maximum pairs, and each maximum is twice its core count; for
     * example, 4G runs from 3 to 6.
     */
    public static final int DEFAULT_TCP_WIFI_THREAD_COUNT = 4;
    public static final int DEFAULT_TCP_WIFI_MAX_THREAD_COUNT = 8;
    public static final int DEFAULT_TCP_MOBILE_THREAD_COUNT = 2;
    public static final int DEFAULT_TCP_MOBILE_MAX_THREAD_COUNT = 4;
    public static final int DEFAULT_TCP_2G_THREAD_COUNT = 1;
    public static final int DEFAULT_TCP_2G_MAX_THREAD_COUNT = 2;
    public static final int DEFAULT_TCP_3G_THREAD_COUNT = 2;
    public static final int DEFAULT_TCP_3G_MAX_THREAD_COUNT = 4;
    public static final int DEFAULT_TCP_4G_THREAD_COUNT = 3;
    public static final int DEFAULT_TCP_4G_MAX_THREAD_COUNT = 6;

    /**
     * Wrapped as unmodifiable, so add or set on it throws UnsupportedOperationException.
     */
    public static final List<Integer> DEFAULT_TCP_PORTS = Collections.unmodifiableList(Arrays.asList(8000));
    /**
     * Each row pairs a host with its port as text. Every row here uses 8000, the same as the
     * default port list.
     */
    public static final String[][] DEFAULT_TCP_CM_ADDRESSES = {{"cm.push.invalid", "8000"}};
    public static final String[][] DEFAULT_TCP_UC_ADDRESSES = {{"uc.push.invalid", "8000"}};
    public static final String[][] DEFAULT_TCP_TC_ADDRESSES = {{"tc.push.invalid", "8000"}};
    public static final String[][] DEFAULT_TCP_CAP_ADDRESSES = {{"cap.push.invalid", "8000"}};
    public static final String[][] DEFAULT_TCP_DOMAIN_ADDRESSES = {{"push.invalid", "8000"}};

    public static final boolean DEFAULT_HTTP_CACHE_OPEN = false;
    public static final int DEFAULT_HTTP_MAX_RETRIES = 2;
    public static final String DEFAULT_HTTP_REPORT_URL = "http://report.invalid/report";
    public static final int DEFAULT_HTTP_WIFI_THREAD_COUNT = 4;
    public static final int DEFAULT_HTTP_MOBILE_THREAD_COUNT = 2;
    public static final int DEFAULT_HTTP_2G_THREAD_COUNT = 1;
    public static final int DEFAULT_HTTP_3G_THREAD_COUNT = 2;
    public static final int DEFAULT_HTTP_4G_THREAD_COUNT = 3;

    public static final String UP_PIC_URL = "http://upload.invalid/pic";
    public static final String DOWN_PIC_URL = "http://download.invalid/pic";
    /**
     * Upload fragments grow with network speed: 16384, 65536, 131072 and 262144 bytes.
     */
    public static final int DEFAULT_UPLOAD_2G_FRAGMENT = 16 * 1024;
    public static final int DEFAULT_UPLOAD_3G_FRAGMENT = 64 * 1024;
    public static final int DEFAULT_UPLOAD_4G_FRAGMENT = 128 * 1024;
    public static final int DEFAULT_UPLOAD_WIFI_FRAGMENT = 256 * 1024;
}
