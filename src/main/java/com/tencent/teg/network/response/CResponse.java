package com.tencent.teg.network.response;

import com.tencent.teg.network.cache.CacheEntry;
import com.tencent.teg.network.error.NetworkError;

/**
 * 请求的响应.
 *
 * @param <T> 数据格式.
 */
public class CResponse<T> {

    /**
     * 响应的数据.
     */
    public final T result;

    /**
     * 用于缓存返回数据的条目字段.
     */
    public final CacheEntry cacheEntity;

    /**
     * 响应中的详细错误信息.
     */
    public final NetworkError error;
    /**
     * Starts null in every constructor. When non-empty, TcpIoHandler matches this response to a
     * pending request by the connect or heartbeat tag instead of by messageId.
     */
    public String tag;
    /**
     * Zero when built through the factories without a message ID, so with an empty tag it matches
     * pending requests whose message ID is also 0.
     */
    public final long messageId;

    /**
     * 该响应是否仅为中间响应，也即，调用者是否期望接收另一种响应.
     */
    public boolean intermediate = false;

    /** 构造返回错误的响应. */
    private CResponse(long messageId, NetworkError error) {
        this.tag = null;
        this.result = null;
        this.cacheEntity = null;
        this.error = error;
        this.messageId = messageId;
    }

    /**
     * 构造返回正确响应数据的响应.
     */
    private CResponse(long messageId, T result, CacheEntry cacheEntity) {
        this.tag = null;
        this.result = result;
        this.cacheEntity = cacheEntity;
        this.error = null;
        this.messageId = messageId;
    }

    /**
     * 构造不带消息ID的错误响应.
     */
    private CResponse(NetworkError error) {
        this.tag = null;
        this.result = null;
        this.cacheEntity = null;
        this.error = error;
        this.messageId = 0;
    }

    /**
     * 构造不带消息ID的正确响应.
     */
    private CResponse(T result, CacheEntry cacheEntity) {
        this.tag = null;
        this.result = result;
        this.cacheEntity = cacheEntity;
        this.error = null;
        this.messageId = 0;
    }

    /**
     * 返回表示错误的响应.
     *
     * @param messageId 响应对应的请求的消息ID.
     * @param error 错误详细信息.
     * @return 返回一个响应对象.
     */
    public static <T> CResponse<T> error(long messageId, NetworkError error) {
        // The raw constructor call is an unchecked conversion; nothing checks T at runtime.
        return new CResponse(messageId, error);
    }


    /**
     * 返回不带消息ID的错误响应.
     *
     * @param error 错误详细信息.
     * @return 返回一个响应对象.
     */
    public static <T> CResponse<T> error(NetworkError error) {
        return new CResponse(error);
    }

    /**
     * 返回表示成功响应，带有数据.
     *
     * @param messageId 响应对应的请求的消息ID.
     * @param result 解析后的数据.
     * @param cacheEntity 如果使用缓存则会应用.
     * @return 返回一个响应对象.
     */
    public static <T> CResponse<T> success(long messageId, T result, CacheEntry cacheEntity) {
        return new CResponse(messageId, result, cacheEntity);
    }

    /**
     * 返回不带消息ID的成功响应，带有数据.
     *
     * @param result 解析后的数据.
     * @param cacheEntity 如果使用缓存则会应用.
     * @return 返回一个响应对象.
     */
    public static <T> CResponse<T> success(T result, CacheEntry cacheEntity) {
        return new CResponse(result, cacheEntity);
    }

    /**
     * 获得消息ID.
     *
     * @return 消息ID.
     */
    public long getMessageId() {
        return this.messageId;
    }

    /**
     * 字段标识.
     *
     * @return 字段标识.
     */
    public String getTag() {
        return this.tag;
    }

    /**
     * 响应是否成功.
     *
     * @return True表成功；返回false表出错.
     */
    public boolean isSuccess() {
        // Decided only by error being null, so error(null) yields a response that reports success.
        return (this.error == null);
    }

    /**
     * 设置字段标识.
     */
    public void setTag(String tag) {
        this.tag = tag;
    }

}
