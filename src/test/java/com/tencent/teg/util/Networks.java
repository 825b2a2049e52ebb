/*
 * Sets the network that code under test sees by writing into Robolectric's shadowed connectivity,
 * Wi-Fi and telephony managers. Each public method goes through active, which builds one
 * NetworkInfo and installs it as both the active network and the entry for its type. The Wi-Fi and
 * mobile variants then add their manager-specific details.
 */
package com.tencent.teg.util;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Sets the device's network through Robolectric's shadows.
 */
public final class Networks {

    private Networks() {
    }

    private static void active(Context context, int type, int subtype, boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Availability is always true, while the detailed state and the connected flag both follow
        // connected.
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, subtype, true, connected);
        // A disconnected network leaves no active network, so the device reads as offline.
        shadowOf(manager).setActiveNetworkInfo(connected ? info : null);
        // Only the slot matching type gets the info and the other is set to null, so switching
        // from Wi-Fi to mobile clears the old Wi-Fi entry.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, type == ConnectivityManager.TYPE_WIFI ? info : null);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, type == ConnectivityManager.TYPE_MOBILE ? info : null);
    }

    /** A Wi-Fi network with its signal as a share of full strength (1 is level 4). */
    public static void wifi(Context context, String bssid, float signal) {
        active(context, ConnectivityManager.TYPE_WIFI, 0, true);
        ShadowWifiManager.setSignalLevelInPercent(signal);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID(bssid);
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    public static void mobile(Context context, int subtype, String simOperator) {
        active(context, ConnectivityManager.TYPE_MOBILE, subtype, true);
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator(simOperator);
    }

    public static void none(Context context) {
        // With connected false the active network is null, the Wi-Fi slot holds a disconnected
        // info and the mobile slot is null.
        active(context, ConnectivityManager.TYPE_WIFI, 0, false);
    }
}
