package com.tencent.teg.network.response;

/**
 * 回调接口，用于传递解析的响应数据.
 *
 * @param <T> 数据格式.
 */
public interface Listener<T> {

    /**
     * 回调的接口.
     *
     * @param response 回调的数据.
     */
    void onResponse(T response);
}
