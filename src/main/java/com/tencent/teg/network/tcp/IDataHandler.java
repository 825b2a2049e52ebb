package com.tencent.teg.network.tcp;

import com.tencent.teg.network.request.Request;
import com.tencent.teg.network.response.CResponse;

import java.io.InputStream;

/**
 * tcp的数据解析.
 */
public interface IDataHandler<T> {

    /**
     * tcp的socket初始化.
     */
    void init();

    /**
     * 获取连接包请求.
     */
    Request<?> getConnPack(IAckHandler handler) throws Exception;

    /**
     * 获取心跳请求.
     */
    Request<?> getHeartBeatPack() throws Exception;

    /**
     * 读取数据
     */
    int read(InputStream inputStream) throws Exception;

    /**
     * 当前解析是否结束.
     */
    boolean isSuccess();

    /**
     * 获取当前的解析
     */
    T getResult();

    /**
     * 响应的回调函数.
     */
    void handleCResponse(CResponse<?> response);
}
