/*
 * Sets AndroidUtil.isTcpLowMode from the Wi-Fi signal level on each broadcast it receives;
 * NetworkChangeReceiver registers it for RSSI changes while Wi-Fi is connected.
 */
package com.tencent.teg.network.tcp.signal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.teg.util.AndroidUtil;
import com.tencent.teg.util.Logger;
import com.tencent.teg.util.WifiUtil;

final class WifiSignalReceiver extends BroadcastReceiver {
	final NetworkChangeReceiver owner;

	WifiSignalReceiver(NetworkChangeReceiver owner) {
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final int level = WifiUtil.getWifiSignalLevel(context);
		Logger.debug("tcp WifiSignalLevel : %d",level);
		// Any level below 4 turns low mode on.
		if(level < 4){
			AndroidUtil.isTcpLowMode = true;
		}else{
			AndroidUtil.isTcpLowMode = false;
		}
	}

}
