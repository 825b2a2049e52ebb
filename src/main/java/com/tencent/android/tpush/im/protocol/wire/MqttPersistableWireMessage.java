package com.tencent.android.tpush.im.protocol.wire;

/**
 * A packet that the session keeps until it is acknowledged.
 */
public abstract class MqttPersistableWireMessage extends MqttWireMessage {
	private static final long serialVersionUID = 4236372512738221045L;

	public MqttPersistableWireMessage(byte type) {
		super(type);
	}
}
