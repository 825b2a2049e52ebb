package com.tencent.teg.network.cache;

/**
 * A cached answer that a response may carry; the TCP client caches nothing.
 */
public class CacheEntry {
}
