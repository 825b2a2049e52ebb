package com.tencent.teg.network.response;

import com.tencent.teg.network.error.NetworkError;

/**
 * 回调接口，用于传递错误数据.
 */
public interface ErrorListener {

    /**
     * 回调接口，针对错误响应的调用.
     *
     * @param error 回调的错误数据.
     */
    void onErrorResponse(NetworkError error);
}
