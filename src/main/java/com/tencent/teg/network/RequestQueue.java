package com.tencent.teg.network;

import com.tencent.teg.network.request.Request;

/**
 * A queue that sends requests and hands their answers back.
 */
public interface RequestQueue {

    <T> Request<T> add(Request<T> request);

    void cancelAll(Object tag);

    void failAll(Throwable t);

    void checkConnection();

    void onRequestAdded(Request<?> request);

    void stop();
}
