/*
 * Wraps a callback so a response delivery can run it on its executor's thread.
 */
package com.tencent.teg.network.tcp;

import com.tencent.teg.network.response.CResponse;

final class CallbackRunnable implements Runnable {
	private final CResponse response;
	private final Runnable callback;

    final ExecutorResponseDelivery delivery;

	public CallbackRunnable(ExecutorResponseDelivery delivery, CResponse response, Runnable callback) {
        this.delivery = delivery;
		this.response = response;
		this.callback = callback;
	}

	@Override
	public final void run() {
		// With a null callback the task does nothing.
		if (callback != null) {
			callback.run();
		}
	}
}
