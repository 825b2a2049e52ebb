package com.tencent.teg.network.response;

import java.util.Map;

/**
 * 响应包装的原始数据.
 */
public final class ResponseData {

    /**
     * Set only through the constructor; the two-argument form always passes false.
     */
    public final boolean cacheable;

    /**
     * HTTP 状态码.
     */
    public final int statusCode;

    /**
     * 读取的原始字节.
     */
    public final byte[] data;

    /**
     * HTTP响应的报头.
     */
    public final Map<String, String> headers;

    /**
     * 构造响应.
     *
     * @param statusCode HTTP 状态码.
     * @param data       读取的响应数据.
     * @param headers    响应头.
     */
    public ResponseData(int statusCode, byte[] data, Map<String, String> headers, boolean cacheable) {
        this.statusCode = statusCode;
        this.data = data;
        this.headers = headers;
        this.cacheable = cacheable;
    }

    /**
     * Shorthand for a response with status 200 that is never cacheable.
     */
    public ResponseData(byte[] data, Map<String, String> headers) {
        this(200, data, headers, false);
    }
}
