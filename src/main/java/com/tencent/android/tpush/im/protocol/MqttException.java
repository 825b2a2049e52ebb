/*
 * Carries a protocol error code in the exception. The constructor that takes only a cause leaves
 * the code at 0, and only the constructors given a code put it into the message.
 */
package com.tencent.android.tpush.im.protocol;

/**
 * Thrown for protocol errors; the reason code tells which (32108: malformed packet).
 */
public class MqttException extends Exception {
	private static final long serialVersionUID = 300L;

	private int reasonCode;

	public MqttException(int reasonCode) {
		super("MqttException reasonCode=" + reasonCode);
		this.reasonCode = reasonCode;
	}

	public MqttException(Throwable cause) {
		super(cause);
	}

	public MqttException(int reasonCode, Throwable cause) {
		super("MqttException reasonCode=" + reasonCode, cause);
		this.reasonCode = reasonCode;
	}

	public int getReasonCode() {
		return reasonCode;
	}
}
