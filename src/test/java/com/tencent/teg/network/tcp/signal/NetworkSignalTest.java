/*
 * Checks that WifiUtil reads the network kind, operator and wifi level from the Android state that
 * Networks sets up, and that NetworkChangeReceiver switches AndroidUtil.isTcpLowMode. After each
 * connectivity change the receiver listens either to wifi RSSI broadcasts or to cellular signal
 * strength, depending on the current network, and the level then reported turns low mode on or
 * off. With no network neither source is heeded, so the flag keeps its last value.
 */
package com.tencent.teg.network.tcp.signal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.tencent.teg.util.AndroidUtil;
import com.tencent.teg.util.Networks;
import com.tencent.teg.util.WifiUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The network kind as Android reports it, and the receivers that switch the client's low mode.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkSignalTest {
    private Application app;
    private final NetworkChangeReceiver receiver = new NetworkChangeReceiver();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AndroidUtil.context = app;
        // Clears any queue a previous test left, so the receiver sees no running queue.
        AndroidUtil.tcpRequestQueue = null;
    }

    private void connectivityChanged() {
        // Calls the receiver directly, so it runs at once on the test thread without a looper
        // pass.
        receiver.onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void rssiChanged(float signal) {
        Networks.wifi(app, "b1", signal);
        // The signal is set before the broadcast, and the idle makes sure the registered receiver
        // has run before the test checks the flag.
        app.sendBroadcast(new Intent("android.net.wifi.RSSI_CHANGED"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * SignalStrength whose GSM flag, GSM ASU, CDMA dBm and EVDO dBm are fixed by the arguments, to
     * feed any mix to the phone listener.
     */
    private static SignalStrength strength(final boolean gsm, final int gsmAsu, final int cdmaDbm, final int evdoDbm) {
        return new SignalStrength() {
            @Override
            public boolean isGsm() {
                return gsm;
            }

            @Override
            public int getGsmSignalStrength() {
                return gsmAsu;
            }

            @Override
            public int getCdmaDbm() {
                return cdmaDbm;
            }

            @Override
            public int getEvdoDbm() {
                return evdoDbm;
            }
        };
    }

    @Test
    public void wifiUtilReadsTheNetworkFromAndroid() {
        Networks.wifi(app, "aa:bb", 1f);
        // Wifi is type 10; signal 1f gives level 4 and 0f gives 0, and the wifi id is the one
        // passed to Networks.wifi.
        assertEquals(10, WifiUtil.getNetworkType(app));
        assertEquals("aa:bb", WifiUtil.getWifiId(app));
        assertEquals(4, WifiUtil.getWifiSignalLevel(app));
        Networks.wifi(app, "aa:bb", 0f);
        assertEquals(0, WifiUtil.getWifiSignalLevel(app));

        // Subtype to type code: EDGE 3, HSPA 4, LTE 5, NR 2, UNKNOWN 1; each counts as mobile.
        int[][] kinds = {{TelephonyManager.NETWORK_TYPE_EDGE, 3}, {TelephonyManager.NETWORK_TYPE_HSPA, 4},
                {TelephonyManager.NETWORK_TYPE_LTE, 5}, {TelephonyManager.NETWORK_TYPE_NR, 2},
                {TelephonyManager.NETWORK_TYPE_UNKNOWN, 1}};
        for (int[] kind : kinds) {
            Networks.mobile(app, kind[0], "46000");
            assertEquals(kind[1], WifiUtil.getNetworkType(app));
            assertTrue(WifiUtil.isMobile(app));
        }
        // Operator code to number: 46000 gives 3, 46001 gives 2, 46003 gives 1, 31026 gives 0.
        String[][] operators = {{"46000", "3"}, {"46001", "2"}, {"46003", "1"}, {"31026", "0"}};
        for (String[] operator : operators) {
            Networks.mobile(app, TelephonyManager.NETWORK_TYPE_LTE, operator[0]);
            assertEquals(Integer.parseInt(operator[1]), WifiUtil.getOperator(app));
        }
        // No network gives type -1; a null context gives type -1 and operator 0.
        Networks.none(app);
        assertEquals(-1, WifiUtil.getNetworkType(app));
        assertEquals(-1, WifiUtil.getNetworkType(null));
        assertEquals(0, WifiUtil.getOperator(null));
    }

    @Test
    public void wifiLevelBelow4TurnsLowModeOn() {
        Networks.wifi(app, "b1", 1f);
        connectivityChanged();
        // Signal 0.75f drops the level below 4 and turns low mode on; full signal turns it off
        // again.
        rssiChanged(0.75f);
        assertTrue(AndroidUtil.isTcpLowMode);
        rssiChanged(1f);
        assertFalse(AndroidUtil.isTcpLowMode);

        // With no network the RSSI broadcast is no longer heeded, so a weak signal leaves the flag
        // off.
        Networks.none(app);
        connectivityChanged();
        rssiChanged(0.75f); // no longer listened to
        assertFalse(AndroidUtil.isTcpLowMode);
    }

    @Test
    public void cellularAsuBelow16TurnsLowModeOn() {
        Networks.mobile(app, TelephonyManager.NETWORK_TYPE_LTE, "46000");
        connectivityChanged();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // On mobile the receiver registers its static phoneListener with TelephonyManager.
        assertSame(NetworkChangeReceiver.phoneListener, shadowOf(telephony).getListener());

        // GSM ASU 16 keeps low mode off and 15 turns it on, so the line lies between them.
        shadowOf(telephony).setSignalStrength(strength(true, 16, 0, 0));
        assertFalse(AndroidUtil.isTcpLowMode);
        shadowOf(telephony).setSignalStrength(strength(true, 15, 0, 0));
        assertTrue(AndroidUtil.isTcpLowMode);
        shadowOf(telephony).setSignalStrength(strength(false, 0, 0, -75)); // EVDO: ASU 19
        assertFalse(AndroidUtil.isTcpLowMode);
        shadowOf(telephony).setSignalStrength(strength(false, 0, -85, 0)); // CDMA: ASU 14
        assertTrue(AndroidUtil.isTcpLowMode);
        shadowOf(telephony).setSignalStrength(strength(true, 99, 0, 0)); // unknown
        assertTrue(AndroidUtil.isTcpLowMode);

        // With no network the phone listener is no longer heeded, so a strong reading leaves the
        // flag on.
        Networks.none(app);
        connectivityChanged();
        shadowOf(telephony).setSignalStrength(strength(true, 20, 0, 0)); // no longer listened to
        assertTrue(AndroidUtil.isTcpLowMode);
    }
}
