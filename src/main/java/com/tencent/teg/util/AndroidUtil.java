package com.tencent.teg.util;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.tencent.teg.network.tcp.TcpClient;
import com.tencent.teg.network.tcp.TcpRequestQueue;
import com.tencent.teg.network.tcp.signal.NetworkChangeReceiver;
import com.tencent.teg.preference.IPreference;
import com.tencent.teg.preference.PreferenceHelper;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The library's state in the app, its start, and its reports.
 */
public final class AndroidUtil {

    public static volatile Context context;

    /** Set by the signal receivers on a weak signal: every request is then flushed on its own. */
    public static volatile boolean isTcpLowMode = false;

    /** Start times (elapsedRealtime) by message id; key 0 is the connect pack. */
    public static final Map<Long, Long> startTimes = new ConcurrentHashMap<Long, Long>();

    /** The app id that the connect pack and the heartbeat carry. */
    public static volatile int appId;

    /** The running queue, made by start. */
    public static volatile TcpRequestQueue tcpRequestQueue;

    private static final ExecutorService REPORTER = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "teg-report");
            thread.setDaemon(true);
            return thread;
        }
    });

    private AndroidUtil() {
    }

    /**
     * Starts the long connection: an app calls it once with its context and app id, and gets the
     * running queue to add its requests to.
     */
    public static synchronized TcpRequestQueue start(Context appContext, int appId) throws Exception {
        context = appContext;
        AndroidUtil.appId = appId;
        appContext.registerReceiver(new NetworkChangeReceiver(),
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        TcpRequestQueue queue = new TcpRequestQueue(new TcpClient(null));
        tcpRequestQueue = queue;
        queue.start();
        return queue;
    }

    public static IPreference getPreferenceManager(Context context) {
        return PreferenceHelper.getInstance(context);
    }

    /**
     * Makes the running queue check its connection; a stopped queue (no client) is left alone.
     */
    public static void checkTcpChannel() {
        TcpRequestQueue queue = tcpRequestQueue;
        if (queue != null && queue.getClient() != null) {
            queue.checkConnection();
        }
    }

    /**
     * Posts one JSON report to the report URL in the background, while reports are switched on. A
     * failed post is only logged.
     */
    public static void mqttReport(String type, int code, long msgId, String extra, long durationMs,
                                  String message, Throwable error) {
        if (!ConstantUtil.isLogReportOpen()) {
            return;
        }
        try {
            final JSONObject report = new JSONObject();
            report.put("type", type);
            report.put("code", code);
            report.put("msgId", msgId);
            report.put("extra", extra);
            report.put("duration", durationMs);
            report.put("message", message);
            report.put("error", error == null ? null : error.toString());
            report.put("conf", new JSONObject(ConstantUtil.INSTANTCE.getReportConfigInfo()));
            final String url = ConstantUtil.INSTANTCE.getHttpReportUrl();
            REPORTER.execute(new Runnable() {
                @Override
                public void run() {
                    post(url, report.toString());
                }
            });
        } catch (Throwable e) {
            Logger.error(e, "mqtt report error");
        }
    }

    private static void post(String url, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            Logger.debug("report sent: %d", connection.getResponseCode());
        } catch (Throwable e) {
            Logger.error(e, "report post failed");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
