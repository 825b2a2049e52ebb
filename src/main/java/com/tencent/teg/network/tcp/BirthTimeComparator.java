/*
 * Orders Request objects by birth time, earliest first, so a priority queue built with this
 * comparator keeps its oldest request at the head.
 */
package com.tencent.teg.network.tcp;

import com.tencent.teg.network.request.Request;

import java.util.Comparator;

final class BirthTimeComparator implements Comparator {

    final TcpRequestQueue owner;

    BirthTimeComparator(TcpRequestQueue owner) {
        this.owner = owner;
    }

    @Override
    public final int compare(Object arg0, Object arg1) {
        Request r0 = (Request) arg0;
        Request r1 = (Request) arg1;

        return r0.getReqBirthTime() < r1.getReqBirthTime() ? -1 : (r0.getReqBirthTime() > r1.getReqBirthTime() ? 1 : 0);
    }
}
