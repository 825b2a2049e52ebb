/*
 * Opens a blocking TCP channel, trying first the optimal address saved by an earlier race. When no
 * address is saved, or connecting to it fails, every configured address is raced in parallel with
 * HorseRaceTask. The first successful connect wins, and its address is saved as the new optimal
 * one. A failed race is reported and yields null rather than an exception.
 */
package com.tencent.teg.network.tcp.race;

import android.os.SystemClock;

import com.tencent.teg.util.AndroidUtil;
import com.tencent.teg.util.ConstantUtil;
import com.tencent.teg.util.Constants;
import com.tencent.teg.util.Logger;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SocketConnector implements Connector {



	/**
	 * Returns null when no task connects. In that case invokeAny throws ExecutionException, and
	 * the catch reports it with code 10112.
	 */
	private SocketChannel raceConnect(final int timeoutMs) {
		if (ConstantUtil.isLogDefaultOpen()) {
			try {
				// Runs only with default logging on. The ping is a child process, and waitFor
				// blocks this connect until it exits; an exit code of 0 counts as reachable.
				if (Runtime.getRuntime().exec("ping -c 3 -w 30 www.qq.com").waitFor() == 0) {
					Logger.debug("TCP www.qq.com is reachable in " + 10000 + "ms!");
				}
				else {
					Logger.debug("TCP www.qq.com is not reachable in " + 10000 + "ms!");
				}

			} catch (Throwable e) {
				Logger.debug("TCP www.qq.com is not reachable!");
			}
		}
		final List<InetSocketAddress> addressList = ConstantUtil.INSTANTCE.getTcpAddresses();
		/**
		 * 并发数
		 */
		// One thread per address lets all connects run at once. An empty list makes
		// newFixedThreadPool throw outside the try.
		ExecutorService service = Executors.newFixedThreadPool(addressList.size());

		final List<Callable<List<Object>>> tasks = new ArrayList<Callable<List<Object>>>();
		for (int i = 0; i < addressList.size(); i++) {
			final HorseRaceTask task = new HorseRaceTask(this, i, addressList.get(i),
					timeoutMs);
			tasks.add(task);
		}
		SocketChannel result = null;
		try {
			long raceStart = SystemClock.elapsedRealtime();
			// invokeAny returns the result of the first task that finishes without throwing and
			// cancels the tasks still running.
			final List<Object> res = service.invokeAny(tasks);
			long raceEnd = SystemClock.elapsedRealtime();
			long tcpDuration = raceEnd - raceStart;
			InetSocketAddress address = (InetSocketAddress) res.get(0);
			String optAddressAsString = address == null ? "null " : address + ":" + address.getPort();
			AndroidUtil.mqttReport(Constants.REPORT_TYPE_TCP,
					0,
					-1L, null, tcpDuration,
					"horse race success , optAddress : " + (optAddressAsString + "!"), null);
			// The saved address is tried first by the next connect.
			ConstantUtil.INSTANTCE.saveOptimalAddress(address);
			// shutdown lets the pool threads end without waiting for them.
			service.shutdown();


			Logger.debug("TCP horse race successed!"+tcpDuration);
			// res is [address, channel], as built by HorseRaceTask.
			result = (SocketChannel) res.get(1);
		} catch (Throwable e) {
			service.shutdown();
			AndroidUtil.mqttReport(Constants.REPORT_TYPE_TCP,
					10112,
					-1L, null, -1L,
					"horse race error!", e);
			Logger.error("TCP horse race failed!", e);
		}

		return result;
	}

	@Override
	public SocketChannel connect(final int timeoutMs) throws Exception {
		// This channel is closed and replaced by the race result when no optimal address is saved,
		// or when connecting to it fails.
		SocketChannel result = SocketChannel.open();
		result.configureBlocking(true);
		InetSocketAddress address = null;
		try {

			address = ConstantUtil.INSTANTCE.getOptimalAddress();

			if(address != null){
				result.socket().connect(address, timeoutMs);
			}else{
				result.close();
				result = raceConnect(timeoutMs);
			}

		}catch (Throwable t){
			String optAddressAsString = address == null ? "null " : address + ":" + address.getPort();
			AndroidUtil.mqttReport(Constants.REPORT_TYPE_TCP,
					10000,
					-1L, null, -1L,
					"optAddress : "+(optAddressAsString +" connect error!"), t);
			result.close();
			// If the race itself throws, as it does with an empty address list, the exception
			// leaves connect from here.
			result= raceConnect(timeoutMs);
		}

		Logger.debug("Tcp connect %s successed", result == null ? "null "
                : result.socket().getInetAddress() + ":" + result.socket().getPort());
		return result;
	}

}
