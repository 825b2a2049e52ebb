/*
 * Ack callback for the connect pack that TcpClient.connect queues. success sets connPackAcked,
 * which lets TcpIoHandler read and send every queued request, while fail leaves it unset. Both
 * report the time elapsed since key 0 of AndroidUtil.startTimes was stamped, with code 0 on
 * success or 10114 and an error message on failure, and both skip the report when no stamp exists.
 */
package com.tencent.teg.network.tcp;

import android.os.SystemClock;

import com.tencent.teg.util.AndroidUtil;
import com.tencent.teg.util.Constants;
import com.tencent.teg.util.Logger;

final class ConnPackAckHandler implements IAckHandler {
    final TcpClient tcpClient;

    ConnPackAckHandler(TcpClient tcpClient) {
        this.tcpClient = tcpClient;
    }

    @Override
    public final void success() {
        tcpClient.connPackAcked = true;
        // 唤醒选择器，使等待中的请求得以发送
        tcpClient.requestQueue.getSelectorThread().wakeupToWrite();
        Logger.debug("receive connPack success");
        if (AndroidUtil.startTimes.get(0L) != null) {
            long connLong = SystemClock.elapsedRealtime() - AndroidUtil.startTimes.get(0L).longValue();
            AndroidUtil.mqttReport(Constants.TCP_CONNECT_REPORT, 0, 0L, null, connLong, null, null);
        }
    }

    @Override
    public final void fail() {
        Logger.warn("receive connPack fail,wait next heartbeat");
        if (AndroidUtil.startTimes.get(0L) != null) {
            long connLong = SystemClock.elapsedRealtime() - AndroidUtil.startTimes.get(0L).longValue();
            AndroidUtil.mqttReport(Constants.TCP_CONNECT_REPORT, 10114, 0L, null, connLong, "connPack error!", null);
        }
    }
}
