/*
 * Implements the client's data handler for MQTT. It builds the connect pack, whose CONNACK decides
 * success or failure, and the heartbeat pack. read turns the incoming stream into at most one
 * CResponse per call, rewinding when a packet is still incomplete. The last result is kept for
 * isSuccess and getResult. handleCResponse queues the protocol answers for packets the server sent
 * unasked.
 */
package com.tencent.teg.network.request.mqtt;

import com.tencent.android.tpush.im.protocol.MqttException;
import com.tencent.android.tpush.im.protocol.wire.MqttConnack;
import com.tencent.android.tpush.im.protocol.wire.MqttConnect;
import com.tencent.android.tpush.im.protocol.wire.MqttInputStream;
import com.tencent.android.tpush.im.protocol.wire.MqttPingReq;
import com.tencent.android.tpush.im.protocol.wire.MqttPingResp;
import com.tencent.android.tpush.im.protocol.wire.MqttPubAck;
import com.tencent.android.tpush.im.protocol.wire.MqttPubComp;
import com.tencent.android.tpush.im.protocol.wire.MqttPubRec;
import com.tencent.android.tpush.im.protocol.wire.MqttPubRel;
import com.tencent.android.tpush.im.protocol.wire.MqttPublish;
import com.tencent.android.tpush.im.protocol.wire.MqttWireMessage;
import com.tencent.teg.device.DeviceUtil;
import com.tencent.teg.network.RequestQueue;
import com.tencent.teg.network.error.NParseError;
import com.tencent.teg.network.error.NetworkError;
import com.tencent.teg.network.request.Priority;
import com.tencent.teg.network.request.Request;
import com.tencent.teg.network.response.CResponse;
import com.tencent.teg.network.response.ErrorListener;
import com.tencent.teg.network.response.Listener;
import com.tencent.teg.network.tcp.IAckHandler;
import com.tencent.teg.network.tcp.IDataHandler;
import com.tencent.teg.util.AndroidUtil;
import com.tencent.teg.util.ConstantUtil;
import com.tencent.teg.util.Constants;
import com.tencent.teg.util.Logger;

import java.io.EOFException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Speaks MQTT on the long connection: builds the connect and heartbeat packs, parses what the
 * server sends and answers the server's own packets.
 */
public class MqttDataHandler implements IDataHandler<CResponse<MqttWireMessage>> {

    /**
     * The packet parsed by the last read; read clears it first, so a call that finds no whole
     * packet leaves it null.
     */
    private CResponse<MqttWireMessage> result;

    @Override
    public void init() {
        result = null;
    }

    @Override
    public Request<?> getConnPack(final IAckHandler handler) throws Exception {
        // The heartbeat interval is converted from milliseconds to seconds. The device id, local
        // IPv4 address and report config ride along in the connect packet.
        MqttConnect connect = new MqttConnect(AndroidUtil.appId, true,
                ConstantUtil.INSTANTCE.getTcpHeartbeatInterval() / 1000, null, null, null, null,
                Constants.SDK_VERSION, DeviceUtil.getImei(AndroidUtil.context), getLocalIp(),
                ConstantUtil.INSTANTCE.getReportConfigInfo());
        // IMMEDIATE priority, because until the connect pack is acked only IMMEDIATE requests are
        // written. Command 0 delivers its callbacks on the worker pool.
        return new MqttRequest(connect, Constants.TCP_CONN, Priority.IMMEDIATE, 0,
                new Listener<MqttWireMessage>() {
                    @Override
                    public void onResponse(MqttWireMessage response) {
                        // Only a CONNACK with return code 0 counts as success. Any other answer,
                        // or an error, calls fail.
                        if (response instanceof MqttConnack && ((MqttConnack) response).getReturnCode() == 0) {
                            handler.success();
                        } else {
                            handler.fail();
                        }
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(NetworkError error) {
                        handler.fail();
                    }
                });
    }

    @Override
    public Request<?> getHeartBeatPack() throws Exception {
        // HIGH priority with no listeners; the heartbeat tag is how its answer and the queued
        // request are found.
        return new MqttRequest(new MqttPingReq(AndroidUtil.appId), Constants.TCP_HEARTBEAT, Priority.HIGH, 0,
                null, null);
    }

    /**
     * Parses at most one whole packet; an incomplete one is left in the stream.
     */
    @Override
    public int read(InputStream inputStream) throws Exception {
        result = null;
        // The mark has no limit, so reset can rewind over however many bytes the parse consumed.
        inputStream.mark(Integer.MAX_VALUE);
        MqttWireMessage message;
        try {
            message = new MqttInputStream(inputStream).readMqttWireMessage();
        } catch (EOFException e) {
            // A truncated packet is put back whole, so the next call starts again at its header
            // once more bytes have arrived.
            inputStream.reset();
            return 0;
        } catch (MqttException e) {
            // A malformed packet is not rewound; it fails as NParseError.
            throw new NParseError("mqtt packet parse error", e);
        }
        // Keyed by the packet's message id, which the waiting request's getMessageId is matched
        // against.
        result = CResponse.success(message.getMessageId(), message, null);
        // CONNACK and PINGRESP get the tags that the connect and heartbeat packs were built with.
        if (message instanceof MqttConnack) {
            result.setTag(Constants.TCP_CONN);
        } else if (message instanceof MqttPingResp) {
            result.setTag(Constants.TCP_HEARTBEAT);
        }
        // 1 means one whole packet was parsed, and 0 means none yet.
        return 1;
    }

    @Override
    public boolean isSuccess() {
        return result != null;
    }

    @Override
    public CResponse<MqttWireMessage> getResult() {
        return result;
    }

    /**
     * Answers what the server sent on its own, through the running queue.
     */
    @Override
    public void handleCResponse(CResponse<?> response) {
        // QoS 1 and 2 publishes get an answer built from the publish, and QoS 0 gets none. A
        // PUBREC is answered with a PUBREL and a PUBREL with a PUBCOMP of the same id; other
        // packets get no answer.
        Object message = response.result;
        MqttWireMessage answer = null;
        if (message instanceof MqttPublish) {
            MqttPublish publish = (MqttPublish) message;
            if (publish.getMessage().getQos() == 1) {
                answer = new MqttPubAck(publish);
            } else if (publish.getMessage().getQos() == 2) {
                answer = new MqttPubComp(publish);
            }
        } else if (message instanceof MqttPubRec) {
            answer = new MqttPubRel((MqttPubRec) message);
        } else if (message instanceof MqttPubRel) {
            answer = new MqttPubComp(((MqttPubRel) message).getMessageId());
        }
        RequestQueue queue = AndroidUtil.tcpRequestQueue;
        // When no queue is set the answer is dropped.
        if (answer != null && queue != null) {
            Logger.debug("TCP answer %s", answer);
            // The answer is tagged as no-ack with no listeners, so nothing waits for a reply to
            // it.
            queue.add(new MqttRequest(answer, Constants.TCP_NOACK, Priority.NORMAL, 0, null, null));
        }
    }

    /**
     * Returns the first non-loopback IPv4 address, those with 4 address bytes, in the order the
     * platform lists interfaces. It returns "" when there is none or on any error, including a
     * null interface list.
     */
    private static String getLocalIp() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Throwable e) {
            Logger.error(e, "get local ip error");
        }
        return "";
    }
}
