/*
 * Routes outcomes: postError and postResponse deliver to a request's handlers, and postCallback
 * runs a standalone task alongside a response.
 */
package com.tencent.teg.network.tcp;

import com.tencent.teg.network.error.NetworkError;
import com.tencent.teg.network.request.Request;
import com.tencent.teg.network.response.CResponse;

public interface ResponseDelivery {
	public void postError(Request<?> request, NetworkError error);

	public void postResponse(Request<?> request, CResponse<?> response);

	public void postCallback(CResponse<?> response, Runnable c);
}
