/*
 * Hands responses, errors and standalone callbacks to an executor. The executor is either given
 * directly or built over an Android Handler, in which case the tasks run on that handler's thread.
 * Each post wraps its arguments in a runnable, and that runnable decides which request handler
 * runs.
 */
package com.tencent.teg.network.tcp;

import android.os.Handler;

import com.tencent.teg.network.error.NetworkError;
import com.tencent.teg.network.request.Request;
import com.tencent.teg.network.response.CResponse;

import java.util.concurrent.Executor;

public final class ExecutorResponseDelivery implements ResponseDelivery {
	private final Executor executor;

	public ExecutorResponseDelivery(final Handler handler) {
		executor = new HandlerExecutor(this, handler);
	}

	public ExecutorResponseDelivery(Executor executor) {
		this.executor = executor;
	}

	@Override
	public final void postError(Request<?> request, NetworkError ex) {
		request.addEvent("post-error");
		CResponse<?> response = CResponse.error(ex);
		executor.execute(new DeliveryRunnable(this, request, response));
	}

	@Override
	public final void postResponse(Request<?> request, CResponse<?> response) {
		request.addEvent("post-response");
		// Only postResponse marks the request as handled; postError does not call respHandled.
		request.respHandled();
		executor.execute(new DeliveryRunnable(this, request, response));
	}

	@Override
	public final void postCallback(CResponse<?> response, Runnable runnable) {
		executor.execute(new CallbackRunnable(this, response, runnable));
	}

}
