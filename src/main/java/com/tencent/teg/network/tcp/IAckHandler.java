package com.tencent.teg.network.tcp;

/**
 * ack包回复.
 */
public interface IAckHandler {

    /**
     * 成功响应.
     */
    void success();

    /**
     * 错误响应.
     */
    void fail();
}
