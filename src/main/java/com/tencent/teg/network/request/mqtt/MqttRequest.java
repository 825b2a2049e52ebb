/*
 * Wraps one MQTT wire message as a queued request. The constructor gives the message an id when it
 * needs one, then serializes it once into tcpData, which getTcpData hands out. rebuild serializes
 * it again after the base class rebuilds. The cache key and message id are read straight from the
 * message, so the request and the bytes it sends always share one id.
 */
package com.tencent.teg.network.request.mqtt;

import com.tencent.android.tpush.im.protocol.wire.MqttWireMessage;
import com.tencent.teg.network.request.Priority;
import com.tencent.teg.network.request.Request;
import com.tencent.teg.network.response.ErrorListener;
import com.tencent.teg.network.response.Listener;
import com.tencent.teg.util.Logger;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A request that carries one MQTT packet; its answer is the packet that the server sends back.
 */
public class MqttRequest extends Request<MqttWireMessage> {
    /**
     * Seeded with the wall-clock millis at class load and shared by all requests. With seed T the
     * ids handed out are T+1, T+2 and so on, and no two threads ever get the same one.
     */
    private static final AtomicLong NEXT_MESSAGE_ID = new AtomicLong(System.currentTimeMillis());

    private final MqttWireMessage message;
    private byte[] tcpData;

    /**
     * A message that needs an id and has none gets a fresh unique one.
     */
    public MqttRequest(MqttWireMessage message, String tag, Priority priority, int command,
                       Listener<MqttWireMessage> listener, ErrorListener errorListener) {
        super(tag, priority, command, listener, errorListener);
        this.message = message;
        // A preset non-zero id is kept as it is.
        if (message.isMessageIdRequired() && message.getMessageId() == 0) {
            message.setMessageId(NEXT_MESSAGE_ID.incrementAndGet());
        }
        // Runs after the id is set, so the serialized bytes carry it.
        encode();
    }

    private void encode() {
        try {
            tcpData = message.serialize();
        } catch (Exception e) {
            Logger.error(e, "encode mqtt message error");
            // A failed encode leaves null bytes rather than stale ones.
            tcpData = null;
        }
    }

    @Override
    public void rebuild() {
        super.rebuild();
        encode();
    }

    @Override
    public String getCacheKey() {
        return message.getKey();
    }

    @Override
    public long getMessageId() {
        return message.getMessageId();
    }

    @Override
    public byte[] getTcpData() {
        return tcpData;
    }
}
