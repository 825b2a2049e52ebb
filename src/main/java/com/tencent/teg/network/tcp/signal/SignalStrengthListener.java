/*
 * Converts mobile signal strength to an ASU value and then to a level, and sets
 * AndroidUtil.isTcpLowMode to true whenever that level is below high.
 */
package com.tencent.teg.network.tcp.signal;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

import com.tencent.teg.util.AndroidUtil;
import com.tencent.teg.util.Logger;

final class SignalStrengthListener extends PhoneStateListener {
	private int asu = 0;
	private int levelHigh = 3;
	private int levelMid = 2;
	private int levelLow = 1;
	private int levelNone = 0;
	private int levelUnknown = -1;

	@Override
	public void onSignalStrengthsChanged(SignalStrength signalStrength) {
		super.onSignalStrengthsChanged(signalStrength);
		if(signalStrength.isGsm()){
			asu = signalStrength.getGsmSignalStrength();
			Logger.debug("tcp Gsm");
		}else{
			int dbm = -1;
			if(signalStrength.getEvdoDbm()<0){
				Logger.debug("tcp Evdo");
				dbm = signalStrength.getEvdoDbm();
			}else if(signalStrength.getCdmaDbm() <0){
				Logger.debug("tcp Cdma");
				dbm = signalStrength.getCdmaDbm();
			}
			if(dbm<0){
				// CDMA and EVDO dBm become ASU as (dBm + 113) / 2, rounded. For example, -85 dBm
				// gives 14, which is level mid, so low mode is turned on. If neither dBm is
				// negative, asu keeps its last value.
				asu = Math.round((dbm+113.0F)/2.0F);
			}
		}
		int level = levelUnknown;
		// An ASU of 2 or less, or of 99, counts as unknown, which also turns low mode on.
		if(asu <=2 || asu == 99) level = levelUnknown;
		else if(asu>=16) level = levelHigh;
		else if(asu>=12) level = levelMid;
		else if(asu>=9) level = levelLow;
		else level = levelNone;
		if(level < levelHigh){
			AndroidUtil.isTcpLowMode = true;
		}else{
			AndroidUtil.isTcpLowMode = false;
		}
		Logger.debug("tcp ASU : %d",asu);
	}

}
