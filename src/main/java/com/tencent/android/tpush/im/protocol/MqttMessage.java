package com.tencent.android.tpush.im.protocol;

/**
 * An application message: its payload bytes, QoS (0 to 2) and retained flag.
 */
public class MqttMessage {
	private byte[] payload;
	private int qos;
	private boolean retained;

	public MqttMessage(byte[] payload, int qos, boolean retained) {
		this.payload = payload;
		this.qos = qos;
		this.retained = retained;
	}

	public byte[] getPayload() {
		return payload;
	}

	public int getQos() {
		return qos;
	}

	public boolean isRetained() {
		return retained;
	}
}
