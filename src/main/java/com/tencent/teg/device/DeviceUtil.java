/*
 * Reads the device id from the telephony service and returns "" instead of failing.
 */
package com.tencent.teg.device;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Device facts.
 */
public final class DeviceUtil {

    private DeviceUtil() {
    }

    /**
     * The device id; "" where it can't be read.
     */
    public static String getImei(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = manager.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Throwable e) {
            return "";
        }
    }
}
