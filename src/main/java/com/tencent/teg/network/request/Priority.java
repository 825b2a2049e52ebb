package com.tencent.teg.network.request;

/**
 * Sending priority, lowest first. Before the connect pack is acked only IMMEDIATE requests are
 * written.
 */
public enum Priority {
    LOW, NORMAL, HIGH, IMMEDIATE
}
