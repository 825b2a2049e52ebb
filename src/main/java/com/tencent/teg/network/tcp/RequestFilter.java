/*
 * A predicate over requests; cancelMatching cancels each queued request it matches.
 */
package com.tencent.teg.network.tcp;

import com.tencent.teg.network.request.Request;

public interface RequestFilter {
	public boolean matches(Request<?> request);
}
