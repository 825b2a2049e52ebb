/*
 * Models the PINGRESP packet, type 13. It has no variable header or payload, so it serializes to
 * the two bytes 0xD0 0x00. It is keyed by the fixed "Ping" because it carries no message id.
 */
package com.tencent.android.tpush.im.protocol.wire;

import com.tencent.android.tpush.im.protocol.MqttException;

/**
 * An on-the-wire representation of an MQTT PINGRESP.
 */
public class MqttPingResp extends MqttAck {
	private static final long serialVersionUID = -3155839484916221327L;

	public MqttPingResp() {
		super((byte) 13);
	}

	public String getKey() {
		return "Ping";
	}

	protected byte[] getVariableHeader() throws MqttException {
		return new byte[0];
	}

	public boolean isMessageIdRequired() {
		return false;
	}
}
