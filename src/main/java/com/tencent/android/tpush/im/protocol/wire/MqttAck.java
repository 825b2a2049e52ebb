package com.tencent.android.tpush.im.protocol.wire;

/**
 * An acknowledgement packet with a return code; its header flags are 0.
 */
public abstract class MqttAck extends MqttWireMessage {
	private static final long serialVersionUID = -1227342717290385011L;

	public int returnCode;

	public MqttAck(byte type) {
		super(type);
	}

	protected byte getMessageInfo() {
		return 0;
	}
}
