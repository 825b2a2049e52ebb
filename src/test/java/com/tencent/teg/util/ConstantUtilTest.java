/*
 * Checks the ConstantUtil singleton: config versions saved per name (tcp, http, upload) and
 * environment, the parsed cache in front of them, the environment switch, tcp host lists chosen by
 * network and operator, the optimal address kept per network, the stored switches, and report
 * posting. setUp starts with no network and clears the three caches, so each test reads only what
 * it saves. The save helper clears the cache after saving, because the tests show a new version is
 * not read while a parsed config is cached.
 */
package com.tencent.teg.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import pushserver.PushServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The configuration store and the reports, as an app uses them.
 */
@RunWith(RobolectricTestRunner.class)
public class ConstantUtilTest {
    /**
     * The singleton every test shares; tests that change its environment restore it in finally.
     */
    private static final ConstantUtil CONFIG = ConstantUtil.INSTANTCE;
    private Application app;
    private String env;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AndroidUtil.context = app;
        Networks.none(app);
        env = CONFIG.getCurrentEnv("tcp");
        for (String name : new String[] {"tcp", "http", "upload"}) {
            CONFIG.clearJsonCache(name);
        }
    }

    private void save(String orgName, String version, String json) {
        // saveEnvVersion returns 0 on a successful save.
        assertEquals(0, ConstantUtil.saveEnvVersion(orgName, CONFIG.getCurrentEnv(orgName), version, json));
        CONFIG.clearJsonCache(orgName);
    }

    private void hosts(String ports) throws Exception {
        // cm and domain get two hosts each and the other keys one; port is a comma-separated list
        // combined with the hosts.
        CONFIG.updateConfig("teg_" + env + "tcp", new JSONObject().put("cm", "127.0.0.1,127.0.0.11").put("uc", "127.0.0.2")
                .put("tc", "127.0.0.3").put("cap", "127.0.0.4").put("domain", "127.0.0.5,127.0.0.15").put("port", ports));
    }

    private static InetSocketAddress address(String host, int port) {
        return new InetSocketAddress(host, port);
    }

    @Test
    public void gettersReadTheNewestConfigWithTheirUnits() throws Exception {
        // With nothing saved, the getters return the Constants defaults.
        assertEquals(Constants.DEFAULT_TCP_CONN_TIMEOUT, CONFIG.getTcpConnectTimeout());
        assertEquals(Constants.DEFAULT_TCP_READ_BUFFER_SIZE, CONFIG.getTcpReadBufferSize());
        assertEquals(Constants.DEFAULT_TCP_REQUEST_TIMEOUT, CONFIG.getTcpRequestTimeout());
        assertEquals(Constants.DEFAULT_UPLOAD_2G_FRAGMENT, CONFIG.getUpload2gFragment());

        // Version 2 is the newest, so its values win over version 1's.
        save("tcp", "1", "{\"tcp_default_conn_timeout\":3}");
        save("tcp", "2", "{\"tcp_default_conn_timeout\":5,\"tcp_default_read_buffer_size\":8,"
                + "\"tcp_default_backoff_factor\":\"1.5\",\"tcp_default_wifi_thread_count\":6,"
                + "\"tcp_default_wifi_heart\":100,\"tcp_default_mobile_queue_count\":9}");
        save("http", "1", "{\"http_default_max_retries\":5}");
        save("upload", "1", "{\"upload_2g_fragment\":1000}");
        // Units are converted: conn timeout 5 becomes 5000 ms and read buffer 8 becomes 8192 bytes
        // (8 × 1024); the backoff factor is read from a string.
        assertEquals(5000, CONFIG.getTcpConnectTimeout());
        assertEquals(8192, CONFIG.getTcpReadBufferSize());
        assertEquals(1.5f, CONFIG.getTcpBackoffFactor(), 0f);
        assertEquals(5, CONFIG.getHttpMaxRetries());
        assertEquals(1000, CONFIG.getUpload2gFragment());

        // On wifi the wifi keys apply (thread count 6, heart 100 becomes 100000 ms), and an unset
        // key falls back to its wifi default.
        Networks.wifi(app, "b1", 1f);
        assertEquals(6, CONFIG.getTcpThreadCount());
        assertEquals(Constants.DEFAULT_TCP_WIFI_MAX_THREAD_COUNT, CONFIG.getTcpMaxThreadCount());
        assertEquals(100000, CONFIG.getTcpHeartbeatInterval());
        // On LTE the mobile queue count 9 applies, and unset keys use the 4G and mobile defaults.
        Networks.mobile(app, TelephonyManager.NETWORK_TYPE_LTE, "46000");
        assertEquals(9, CONFIG.getTcpQueueCount());
        assertEquals(Constants.DEFAULT_TCP_4G_THREAD_COUNT, CONFIG.getTcpThreadCount());
        assertEquals(Constants.DEFAULT_TCP_MOBILE_READ_TIMEOUT, CONFIG.getTcpReadTimeout());
    }

    @Test
    public void brokenNewestVersionIsDroppedAndCacheIsKeptUntilCleared() throws Exception {
        // Version 2 cannot be parsed, so it is dropped from the stored version list, which reads
        // "1,", and the getter uses version 1's 3000 ms.
        save("tcp", "1", "{\"tcp_default_conn_timeout\":3}");
        save("tcp", "2", "not json");
        assertEquals(3000, CONFIG.getTcpConnectTimeout());
        assertEquals("1,", AndroidUtil.getPreferenceManager(app).getGlobal("teg_tcp" + env));

        // The cache still holds version 1, so version 3's value only shows after clearJsonCache.
        ConstantUtil.saveEnvVersion("tcp", env, "3", "{\"tcp_default_conn_timeout\":7}");
        assertEquals(3000, CONFIG.getTcpConnectTimeout());
        CONFIG.clearJsonCache("tcp");
        assertEquals(7000, CONFIG.getTcpConnectTimeout());
        // Saving a version already listed does not add it twice.
        ConstantUtil.saveEnvVersion("tcp", env, "1", "{\"tcp_default_conn_timeout\":3}");
        assertEquals("1,3,", AndroidUtil.getPreferenceManager(app).getGlobal("teg_tcp" + env));

        // The report info has an empty imei here and maps "name.env" to a version: tcp 1, http 0
        // with nothing saved, patch.online 1.
        JSONObject info = new JSONObject(CONFIG.getReportConfigInfo());
        assertEquals("", info.getString("imei"));
        assertEquals(1, info.getJSONObject("conf").getInt("tcp." + env));
        assertEquals(0, info.getJSONObject("conf").getInt("http." + CONFIG.getCurrentEnv("http")));
        assertEquals(1, info.getJSONObject("conf").getInt("patch.online"));

        // Saving 13 and then 3 again leaves the list as "3,13,1,".
        ConstantUtil.saveEnvVersion("tcp", env, "13", "{\"tcp_default_conn_timeout\":13}");
        ConstantUtil.saveEnvVersion("tcp", env, "3", "{\"tcp_default_conn_timeout\":7}");
        assertEquals("3,13,1,", AndroidUtil.getPreferenceManager(app).getGlobal("teg_tcp" + env));
    }

    @Test
    public void envSwitchClearsCachesAndAnswersForTcpOnly() throws Exception {
        // Setting the environment already in use returns false.
        assertFalse(CONFIG.setCurrentEnv("tcp", env));
        // A version saved under "test" is invisible until tcp switches to "test", which returns
        // true and shows its 4000 ms.
        ConstantUtil.saveEnvVersion("tcp", "test", "1", "{\"tcp_default_conn_timeout\":4}");
        assertEquals(Constants.DEFAULT_TCP_CONN_TIMEOUT, CONFIG.getTcpConnectTimeout());
        try {
            assertTrue(CONFIG.setCurrentEnv("tcp", "test"));
            assertEquals("test", CONFIG.getCurrentEnv("tcp"));
            assertEquals(4000, CONFIG.getTcpConnectTimeout());
            // Switching http returns false yet still changes its environment.
            assertFalse(CONFIG.setCurrentEnv("http", "test"));
            assertEquals("test", CONFIG.getCurrentEnv("http"));
        } finally {
            CONFIG.setCurrentEnv("tcp", env);
            CONFIG.setCurrentEnv("http", env);
        }
    }

    @Test
    public void hostListsFollowTheNetwork() throws Exception {
        // With no network, only the domain hosts are used, each with each port: 2 × 2 = 4
        // addresses, compared as sets because the order is not fixed.
        hosts("80,443");
        assertEquals(new HashSet<InetSocketAddress>(Arrays.asList(address("127.0.0.5", 80), address("127.0.0.15", 80),
                address("127.0.0.5", 443), address("127.0.0.15", 443))), new HashSet<InetSocketAddress>(CONFIG.getTcpAddresses()));

        // On wifi the list has 5 entries, led by a cm host, then the uc host, with the cap host
        // fourth.
        Networks.wifi(app, "b1", 1f);
        List<InetSocketAddress> onWifi = CONFIG.getTcpAddresses();
        assertEquals(5, onWifi.size());
        assertTrue(onWifi.get(0).getHostString().startsWith("127.0.0.1"));
        assertEquals(address("127.0.0.2", 443).getAddress(), onWifi.get(1).getAddress());
        assertEquals("127.0.0.4", onWifi.get(3).getHostString());

        // On mobile the operator picks the leading host: 46001 leads with uc, 46003 with tc.
        Networks.mobile(app, TelephonyManager.NETWORK_TYPE_LTE, "46001");
        assertEquals("127.0.0.2", CONFIG.getTcpAddresses().get(0).getHostString());
        Networks.mobile(app, TelephonyManager.NETWORK_TYPE_LTE, "46003");
        assertEquals("127.0.0.3", CONFIG.getTcpAddresses().get(0).getHostString());

        // A port that is not a number ("x") is skipped, leaving 8080 for each domain host.
        hosts("8080,x");
        assertEquals(new HashSet<InetSocketAddress>(Arrays.asList(address("127.0.0.5", 8080), address("127.0.0.15", 8080))),
                new HashSet<InetSocketAddress>(CONFIG.getTcpAddresses()));
    }

    @Test
    public void optimalAddressIsKeptPerNetworkUntilExpiredOrCleared() throws Exception {
        InetSocketAddress first = address("127.0.0.1", 9001);
        InetSocketAddress second = address("127.0.0.1", 9002);
        Networks.wifi(app, "b1", 1f);
        // With nothing saved, updateOptimalAddress returns false and stores nothing.
        assertFalse(CONFIG.updateOptimalAddress(first));
        assertNull(CONFIG.getOptimalAddress());
        CONFIG.saveOptimalAddress(first);
        assertEquals(9001, CONFIG.getOptimalAddress().getPort());
        // Once an address is saved, updating to the same one returns false and a different one
        // returns true and replaces it.
        assertFalse(CONFIG.updateOptimalAddress(first));
        assertTrue(CONFIG.updateOptimalAddress(second));
        assertEquals(9002, CONFIG.getOptimalAddress().getPort());
        // A different wifi id (b2) has no saved address.
        Networks.wifi(app, "b2", 1f);
        assertNull(CONFIG.getOptimalAddress());

        Networks.mobile(app, TelephonyManager.NETWORK_TYPE_LTE, "46000");
        CONFIG.saveOptimalAddress(first);
        assertEquals(9001, CONFIG.getOptimalAddress().getPort());
        // Rewriting the tcp host config clears the saved address.
        hosts("80");
        assertNull(CONFIG.getOptimalAddress());

        // Switching the tcp environment also hides it.
        CONFIG.saveOptimalAddress(first);
        try {
            CONFIG.setCurrentEnv("tcp", "test");
            assertNull(CONFIG.getOptimalAddress());
        } finally {
            CONFIG.setCurrentEnv("tcp", env);
        }

        save("tcp", "1", "{\"tcp_default_optip_timeout\":1}");
        CONFIG.saveOptimalAddress(first);
        // With optip timeout 1, an address saved 5 ms earlier has already expired.
        Thread.sleep(5);
        assertNull(CONFIG.getOptimalAddress());
    }

    @Test
    public void switchesAreStored() throws Exception {
        for (String name : new String[] {"logReportOpen", "logDefaultOpen"}) {
            // Nulls the static fields behind two switches, so the getters show their unset values:
            // reports on, default off.
            Field field = ConstantUtil.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        assertTrue(ConstantUtil.isLogReportOpen());
        assertFalse(ConstantUtil.isLogDefaultOpen());
        ConstantUtil.setLogReportOpen(0);
        assertFalse(ConstantUtil.isLogReportOpen());
        ConstantUtil.setLogDefaultOpen(0);
        assertFalse(ConstantUtil.isLogDefaultOpen());
        // The setters take 0 or 1 and the getters follow them.
        ConstantUtil.setHttpCacheOpen(1);
        assertTrue(ConstantUtil.isHttpCacheOpen());
        ConstantUtil.setHttpCacheOpen(0);
        assertFalse(ConstantUtil.isHttpCacheOpen());
        // setServiceOpen stores its value as a string under "teg_service_open" in the global
        // preferences.
        ConstantUtil.setServiceOpen(1);
        assertEquals("1", AndroidUtil.getPreferenceManager(app).getGlobal("teg_service_open"));
    }

    @Test
    public void reportsArePostedWhileSwitchedOn() throws Exception {
        // The server also takes HTTP posts, and the http config's report url points at it.
        PushServer receiver = new PushServer(0, 0).start();
        try {
            save("http", "1", new JSONObject().put("http_report_url", "http://127.0.0.1:" + receiver.getHttpPort() + "/report").toString());
            ConstantUtil.setLogReportOpen(1);
            // With reports on, the posted JSON has code, msgId, duration, message and the config
            // info under "conf".
            AndroidUtil.mqttReport("tcp", 10107, 9L, "extra", 25L, "timeout", new IllegalStateException("cause"));
            JSONObject report = new JSONObject(receiver.reports.poll(10, TimeUnit.SECONDS));
            assertEquals(10107, report.getInt("code"));
            assertEquals(9, report.getLong("msgId"));
            assertEquals(25, report.getLong("duration"));
            assertEquals("timeout", report.getString("message"));
            assertEquals(new JSONObject(CONFIG.getReportConfigInfo()).toString(), report.getJSONObject("conf").toString());

            // With reports off, nothing arrives within 500 ms.
            ConstantUtil.setLogReportOpen(0);
            AndroidUtil.mqttReport("tcp", 1, 1L, null, 1L, "off", null);
            assertNull(receiver.reports.poll(500, TimeUnit.MILLISECONDS));

            // With the url on a refused port, mqttReport must return without throwing.
            ServerSocket closed = new ServerSocket(0);
            closed.close();
            save("http", "2", new JSONObject().put("http_report_url", "http://127.0.0.1:" + closed.getLocalPort() + "/").toString());
            ConstantUtil.setLogReportOpen(1);
            AndroidUtil.mqttReport("tcp", 1, 1L, null, 1L, "lost", null);
        } finally {
            // The switch is stored and static, so it is turned off for the other tests.
            ConstantUtil.setLogReportOpen(0);
            receiver.stop();
        }
    }
}
