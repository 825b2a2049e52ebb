/*
 * Broadcast receiver that TcpClient.scheduleHeartbeat registers for its alarm intent; each
 * delivery runs one heartbeat on the bound client.
 */
package com.tencent.teg.network.tcp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class HeartbeatReceiver extends BroadcastReceiver {
    final TcpClient tcpClient;

    HeartbeatReceiver(TcpClient tcpClient) {
        this.tcpClient = tcpClient;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        tcpClient.heartbeat();
    }
}
