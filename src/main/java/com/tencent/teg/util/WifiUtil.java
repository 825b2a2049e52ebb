/*
 * Reads the active connection, the SIM operator and Wi-Fi details from Android system services and
 * turns them into small integer codes or strings. Every lookup sits in a try block, so a null
 * context or missing service throws inside and the method returns its no-network value: -1, 0 or
 * null. isWifi and isMobile are both built on getNetworkType's codes.
 */
package com.tencent.teg.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

/**
 * The network the device is on, from Android's services. Each answers as for no network when the
 * context is null.
 */
public final class WifiUtil {

    private WifiUtil() {
    }

    /**
     * -1 none, 10 Wi-Fi, 3 2G, 4 3G, 5 4G, 2 5G, 1 other mobile.
     */
    public static int getNetworkType(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            // No active network and a network not yet connected both count as none.
            if (info == null || !info.isConnected()) {
                return -1;
            }
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return 10;
            }
            // Other connected types, such as Ethernet or Bluetooth, also give -1, so they count as
            // neither Wi-Fi nor mobile.
            if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
                return -1;
            }
            switch (info.getSubtype()) {
            // Subtypes are grouped by generation: these 2G ones give 3, and the next group of 3G
            // ones gives 4.
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 3;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return 4;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return 5;
            // 5G gets 2, lower than the 2G to 4G codes, so the codes are not ordered by speed.
            case TelephonyManager.NETWORK_TYPE_NR:
                return 2;
            // Any subtype not listed, including unknown, counts as other mobile.
            default:
                return 1;
            }
        } catch (Exception e) {
            return -1;
        }
    }

    public static boolean isWifi(Context context) {
        return getNetworkType(context) == 10;
    }

    public static boolean isMobile(Context context) {
        int type = getNetworkType(context);
        // The range 1 to 5 covers every mobile code from the switch, including 5G's 2; -1 and 10
        // fall outside it.
        return type >= 1 && type <= 5;
    }

    /**
     * 1 telecom, 2 unicom, 3 mobile, from the SIM operator's MCC+MNC; 0 unknown.
     */
    public static int getOperator(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String operator = manager.getSimOperator();
            // Comparing from the literal side lets a null operator string fall through to 0
            // without throwing.
            if ("46000".equals(operator) || "46002".equals(operator) || "46004".equals(operator)
                    || "46007".equals(operator) || "46008".equals(operator)) {
                return 3;
            }
            if ("46001".equals(operator) || "46006".equals(operator) || "46009".equals(operator)) {
                return 2;
            }
            if ("46003".equals(operator) || "46005".equals(operator) || "46011".equals(operator)) {
                return 1;
            }
        } catch (Exception e) {
            // Passing the exception as the last argument makes Logger.d print its stack.
            Logger.d("get operator error!", e);
        }
        return 0;
    }

    /**
     * The connected Wi-Fi's BSSID, or null.
     */
    public static String getWifiId(Context context) {
        WifiInfo info = getWifiInfo(context);
        return info == null ? null : info.getBSSID();
    }

    /**
     * 0 to 4 from the RSSI; 0 without Wi-Fi.
     */
    public static int getWifiSignalLevel(Context context) {
        WifiInfo info = getWifiInfo(context);
        // calculateSignalLevel buckets the RSSI into five levels. A very weak signal can also give
        // 0, so 0 alone cannot tell no Wi-Fi from a poor one.
        return info == null ? 0 : WifiManager.calculateSignalLevel(info.getRssi(), 5);
    }

    private static WifiInfo getWifiInfo(Context context) {
        try {
            // Taken from the application context; a null context throws here and yields null.
            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return manager.getConnectionInfo();
        } catch (Exception e) {
            return null;
        }
    }
}
