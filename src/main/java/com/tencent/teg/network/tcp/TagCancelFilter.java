/*
 * Matches requests whose tag is the very object given, compared by reference rather than equals();
 * cancelAll uses it to cancel by tag.
 */
package com.tencent.teg.network.tcp;

import com.tencent.teg.network.request.Request;

final class TagCancelFilter implements RequestFilter {

    private final Object tag;

    final TcpRequestQueue owner;

    TagCancelFilter(TcpRequestQueue owner, Object tag) {
        this.owner = owner;
        this.tag = tag;
    }

    @Override
    public final boolean matches(Request<?> request) {
        return request.getTag() == tag;
    }
}
