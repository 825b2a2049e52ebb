package com.tencent.teg.network.tcp.race;

import com.tencent.teg.util.Logger;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * One racer: a blocking connect to a single address within timeoutMs. It returns [address,
 * channel]. A failed connect closes its channel and throws, so invokeAny skips this task.
 */
final class HorseRaceTask implements Callable<List<Object>>{
	private InetSocketAddress address;
	private int index;
	private int timeoutMs;
	final SocketConnector outer;

	public HorseRaceTask(SocketConnector outer, final int index, final InetSocketAddress address, final int timeoutMs) {
		this.outer = outer;
		this.index = index;
		this.address = address;
		this.timeoutMs = timeoutMs;
	}

	@Override
	public List<Object> call() throws Exception {
		// index only labels the log lines.
		Logger.debug("No." + index + " horse start!");
		final SocketChannel result = SocketChannel.open();
		result.configureBlocking(true);
		try {
			result.socket().connect(address, timeoutMs);
		} catch (Exception e) {
			result.close();
			throw e;
		}
		Logger.debug("No." + index + " horse goal!");

		final List<Object> res = new ArrayList<Object>();
		res.add(address);
		res.add(result);
		return res;
	}
}
