/*
 * Delivers one response to its request on the executor's thread. A canceled request is only
 * finished; otherwise the result or the error goes to the request's handler, and the request is
 * then finished.
 */
package com.tencent.teg.network.tcp;

import com.tencent.teg.network.request.Request;
import com.tencent.teg.network.response.CResponse;

final class DeliveryRunnable implements Runnable {
	private final Request request;
	private final CResponse response;
	private final Runnable callback;

	final ExecutorResponseDelivery delivery;

	public DeliveryRunnable(ExecutorResponseDelivery delivery, Request request, CResponse response) {
		this.delivery = delivery;
		this.request = request;
		this.response = response;
		callback = null;
	}

	@Override
	public final void run() {
		// This is checked when the task runs, so a request canceled after the response was posted
		// still skips its handlers.
		if (request.isCanceled()) {
			request.finish("tcp-canceled-at-handle");
			return;
		}

		if (response.isSuccess()) {
			request.handleResponse(response.result);
		} else {
			request.handleError(response.error);
		}

		if (callback != null) {
			callback.run();
		}

		request.finish("tcp-normal-close");
	}
}
