/*
 * Models PUBLISH in both directions. The decoding constructor takes the flags nibble and the
 * remaining bytes. getMessageInfo and getVariableHeader write the same fields back in the same
 * order: topic, the id only when QoS is above 0, app id, then the payload. Both sides must keep
 * that order, or packets will not round-trip.
 */
package com.tencent.android.tpush.im.protocol.wire;

import com.tencent.android.tpush.im.protocol.MqttException;
import com.tencent.android.tpush.im.protocol.MqttMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An on-the-wire representation of a PUBLISH: a topic and a message, with a message id when its
 * QoS is above 0.
 */
public class MqttPublish extends MqttPersistableWireMessage {
	private static final long serialVersionUID = 6542117802412843219L;

	private String topicName;
	private MqttMessage message;

	public MqttPublish(String topicName, MqttMessage message, int appId) {
		super((byte) 3);
		this.topicName = topicName;
		this.message = message;
		this.appId = appId;
	}

	public MqttPublish(byte info, byte[] data) throws IOException, MqttException {
		super((byte) 3);
		// The flags hold retained in bit 0, QoS in bits 1–2 and duplicate in bit 3. For example,
		// 0x0B gives QoS 1, duplicate and retained.
		int qos = (info >> 1) & 0x03;
		duplicate = (info & 0x08) == 0x08;
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
		topicName = decodeUTF8(dis);
		// The id is present only for QoS 1 and 2, mirroring getVariableHeader.
		if (qos > 0) {
			msgId = dis.readLong();
		}
		appId = dis.readInt();
		// On a ByteArrayInputStream, available() is exactly what is left, so everything after the
		// app id becomes the payload.
		byte[] payload = new byte[dis.available()];
		dis.readFully(payload);
		dis.close();
		message = new MqttMessage(payload, qos, (info & 0x01) == 0x01);
	}

	public String getTopicName() {
		return topicName;
	}

	public MqttMessage getMessage() {
		return message;
	}

	protected byte getMessageInfo() {
		// This is the reverse of the decoding. QoS 2, not retained and not a duplicate gives 0x04.
		byte info = (byte) (message.getQos() << 1);
		if (message.isRetained()) {
			info |= 0x01;
		}
		if (duplicate) {
			info |= 0x08;
		}
		return info;
	}

	protected byte[] getVariableHeader() throws MqttException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			encodeUTF8(dos, topicName);
			// Must match the decoder: the id is written only when QoS is above 0, before the app
			// id.
			if (message.getQos() > 0) {
				dos.writeLong(msgId);
			}
			dos.writeInt(appId);
			dos.flush();
			return baos.toByteArray();
		} catch (IOException ioe) {
			throw new MqttException(ioe);
		}
	}

	public byte[] getPayload() throws MqttException {
		return message.getPayload();
	}

	public boolean isMessageIdRequired() {
		return message.getQos() > 0;
	}
}
