/*
 * Builds a PUBREC either from received bytes or from the PUBLISH it answers. Both paths hold only
 * the message id, and serializing writes that id back as eight bytes.
 */
package com.tencent.android.tpush.im.protocol.wire;

import com.tencent.android.tpush.im.protocol.MqttException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Acknowledgement of a QoS 2 PUBLISH (packet type 5), answered with a PUBREL.
 */
public class MqttPubRec extends MqttAck {
	private static final long serialVersionUID = 4893425387226350912L;

	public MqttPubRec(byte info, byte[] data) throws IOException {
		super((byte) 5);
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
		// The variable header is the 8-byte big-endian message id; fewer bytes throw EOFException.
		msgId = dis.readLong();
		dis.close();
	}

	public MqttPubRec(MqttPublish publish) {
		super((byte) 5);
		// Echoes the publish's id so the sender can match this acknowledgement to it.
		this.msgId = publish.getMessageId();
	}

	protected byte[] getVariableHeader() throws MqttException {
		return encodeMessageId();
	}
}
