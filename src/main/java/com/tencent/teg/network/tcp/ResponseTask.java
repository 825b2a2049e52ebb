/*
 * A runnable that, when an executor runs it, hands one response to the data handler of the
 * TcpIoHandler's client.
 */
package com.tencent.teg.network.tcp;

import com.tencent.teg.network.response.CResponse;

final class ResponseTask implements Runnable {

    private final CResponse response;

    final TcpIoHandler connection;

    ResponseTask(TcpIoHandler conn, CResponse response) {
        this.connection = conn;

        this.response = response;
    }

    @Override
    public final void run() {
        connection.tcpClient.dataHandler.handleCResponse(response);
    }
}
