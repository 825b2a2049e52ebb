/*
 * Reacts to connectivity broadcasts by choosing which signal source drives
 * AndroidUtil.isTcpLowMode. While Wi-Fi is connected, a WifiSignalReceiver watches RSSI changes;
 * while mobile data is connected, a SignalStrengthListener watches the telephony service.
 * networkType holds the last chosen kind, so a repeated broadcast for the same kind registers
 * nothing new. When any network is connected and TCP is enabled, it asks for a TCP channel check;
 * when none is connected, it stops both sources.
 */
package com.tencent.teg.network.tcp.signal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.tencent.teg.util.AndroidUtil;
import com.tencent.teg.util.Constants;
import com.tencent.teg.util.Logger;

public final class NetworkChangeReceiver extends BroadcastReceiver {

	public static TelephonyManager telephonyManager;
	private volatile NetworkType networkType = NetworkType.UNABLE;
	private BroadcastReceiver wifiReceiver;
	private Context context;
	public static SignalStrengthListener phoneListener;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// Kept so that unregisterWifiReceiver can later unregister through the context of the
		// latest broadcast.
		this.context = context;
		Logger.debug("tcp network changed.");
		NetworkInfo wifiNetworkInfo;
		NetworkInfo mobNetworkInfo;
		ConnectivityManager connMgr = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		wifiNetworkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		mobNetworkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		Logger.debug("网络状态改变,wifi:" + (wifiNetworkInfo == null ? "null" : wifiNetworkInfo.isConnected())
				+ ",mobile:" + (mobNetworkInfo == null ? "null" : mobNetworkInfo.isConnected()));
		if (wifiNetworkInfo != null && wifiNetworkInfo.isConnected()) {
			if (networkType != NetworkType.WIFI) {
				networkType = NetworkType.WIFI;
				unlistenSignal();
				if (wifiReceiver == null) {
					wifiReceiver = new WifiSignalReceiver(this);
				}
				final IntentFilter filter = new IntentFilter();
				filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
				this.context.registerReceiver(wifiReceiver, filter);
			}
		}
		// When Wi-Fi and mobile both report connected, this block runs second and wins: the type
		// ends as GPRS, and the Wi-Fi receiver just registered is removed.
		if (mobNetworkInfo != null && mobNetworkInfo.isConnected()) {
			if (networkType != NetworkType.GPRS) {
				networkType = NetworkType.GPRS;
				unregisterWifiReceiver();
				if (phoneListener == null) {
					phoneListener = new SignalStrengthListener();
				}
				telephonyManager = (TelephonyManager) this.context
						.getSystemService(Context.TELEPHONY_SERVICE);
				telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
			}
		}
		if ((mobNetworkInfo != null && mobNetworkInfo.isConnected())
				|| (wifiNetworkInfo != null && wifiNetworkInfo.isConnected())) {
			if (Constants.TCP_ENABLED) {
				AndroidUtil.checkTcpChannel();
			}
		}
		else {
			networkType = NetworkType.UNABLE;
			unregisterWifiReceiver();
			unlistenSignal();
		}
	}

	/**
	 * Failures, such as unregistering a receiver that is not registered, are swallowed. The field
	 * is kept, so the same receiver instance is registered again later.
	 */
	private void unregisterWifiReceiver() {
		try {
			if (wifiReceiver != null) {
				this.context.unregisterReceiver(wifiReceiver);
			}
		}
		catch (Throwable e) {
		}
	}

	private static void unlistenSignal() {
		if (phoneListener != null) {
			telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		}
	}
}
