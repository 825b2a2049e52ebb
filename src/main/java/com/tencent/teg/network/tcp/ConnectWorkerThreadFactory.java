/*
 * Creates the threads for the TCP worker pool, each named SocketConnectWorker- followed by a
 * counter.
 */
package com.tencent.teg.network.tcp;

import java.util.concurrent.ThreadFactory;

final class ConnectWorkerThreadFactory implements ThreadFactory {

    /**
     * The number of threads created by this factory
     */
    private int threadCount;

    final TcpRequestQueue owner;

    ConnectWorkerThreadFactory(TcpRequestQueue owner) {
        this.owner = owner;
        threadCount = 0;
    }

    @Override
    public final Thread newThread(Runnable r) {
        // The counter is incremented before use, so the first thread is SocketConnectWorker-1 and
        // the third is SocketConnectWorker-3.
        threadCount++;
        return new Thread(r, "SocketConnectWorker-" + threadCount);
    }

}
