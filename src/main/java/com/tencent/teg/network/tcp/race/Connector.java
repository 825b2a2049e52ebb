package com.tencent.teg.network.tcp.race;

import java.nio.channels.SocketChannel;

/**
 * Opens the channel to the server; null when no address could be reached.
 */
public interface Connector {

    SocketChannel connect(int timeoutMs) throws Exception;
}
