/*
 * Models one packet as a type plus shared fields: message id, app id and duplicate flag.
 * Subclasses supply the flags nibble, variable header and payload, and serialize joins them behind
 * the fixed header and the encoded remaining length. createWireMessage reverses this, reading the
 * header and length, then dispatching on the type. Types 12 and 15 are decoded inline rather than
 * by a constructor. encodeMBI and readMBI are inverses, and encodeUTF8 and decodeUTF8 pair up the
 * same way.
 */
package com.tencent.android.tpush.im.protocol.wire;

import com.tencent.android.tpush.im.protocol.ExceptionHelper;
import com.tencent.android.tpush.im.protocol.MqttException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * One packet. On the wire: the header byte (type in the high nibble, flags in the low one), the
 * remaining length as a multi-byte integer, the variable header, then the payload.
 */
public abstract class MqttWireMessage implements Serializable {
	private static final long serialVersionUID = 8371201953262185471L;

	protected byte type;
	/**
	 * Stays 0 for packets that carry no id, which getKey then turns into "0".
	 */
	protected long msgId = 0;
	public int appId;
	protected boolean duplicate = false;

	public MqttWireMessage(byte type) {
		this.type = type;
	}

	public long getMessageId() {
		return msgId;
	}

	public void setMessageId(long msgId) {
		this.msgId = msgId;
	}

	public String getKey() {
		return String.valueOf(msgId);
	}

	protected abstract byte getMessageInfo();

	protected abstract byte[] getVariableHeader() throws MqttException;

	public byte[] getPayload() throws MqttException {
		return new byte[0];
	}

	public boolean isMessageIdRequired() {
		return true;
	}

	/**
	 * The whole packet as it goes on the wire.
	 */
	public byte[] serialize() throws MqttException {
		try {
			byte[] header = getVariableHeader();
			byte[] payload = getPayload();
			// A null payload is sent as an empty one.
			if (payload == null) {
				payload = new byte[0];
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The type goes in the high nibble and the flags in the low one. A PINGRESP (13, flags
			// 0) gives 0xD0.
			baos.write(((type & 0x0F) << 4) | (getMessageInfo() & 0x0F));
			// The remaining length covers the variable header plus the payload. For example, 200
			// encodes as 0xC8 0x01.
			baos.write(encodeMBI(header.length + payload.length));
			baos.write(header);
			baos.write(payload);
			return baos.toByteArray();
		} catch (IOException ioe) {
			throw new MqttException(ioe);
		}
	}

	protected byte[] encodeMessageId() throws MqttException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeLong(msgId);
			dos.flush();
			return baos.toByteArray();
		} catch (IOException ioe) {
			throw new MqttException(ioe);
		}
	}

	protected void encodeUTF8(DataOutputStream dos, String text) throws MqttException {
		try {
			byte[] bytes = text.getBytes("UTF-8");
			// Each string is prefixed with its UTF-8 byte length in two bytes.
			dos.writeShort(bytes.length);
			dos.write(bytes);
		} catch (IOException ioe) {
			throw new MqttException(ioe);
		}
	}

	protected String decodeUTF8(DataInputStream dis) throws MqttException {
		try {
			// The prefix is read unsigned, so lengths run from 0 to 65535.
			byte[] bytes = new byte[dis.readUnsignedShort()];
			dis.readFully(bytes);
			return new String(bytes, "UTF-8");
		} catch (IOException ioe) {
			throw new MqttException(ioe);
		}
	}

	/**
	 * Reads a multi-byte integer: 7 bits a byte, low bits first, while the top bit is set.
	 */
	public static MultiByteInteger readMBI(DataInputStream in) throws IOException {
		long value = 0;
		long multiplier = 1;
		int length = 0;
		byte digit;
		do {
			digit = in.readByte();
			length++;
			// Each byte adds seven bits, weighted by 128 to the power of its position. 0xC8 0x01
			// gives 72 + 1×128 = 200.
			value += (digit & 0x7F) * multiplier;
			multiplier *= 128;
		} while ((digit & 0x80) != 0);
		return new MultiByteInteger(value, length);
	}

	public static byte[] encodeMBI(long number) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		do {
			// Emits the low seven bits first and sets the top bit while more follow. 0 still
			// writes one byte, 0x00.
			byte digit = (byte) (number % 128);
			number = number / 128;
			if (number > 0) {
				digit |= 0x80;
			}
			bos.write(digit);
		} while (number > 0);
		return bos.toByteArray();
	}

	/**
	 * Builds the message of the packet's type from a whole packet.
	 */
	public static MqttWireMessage createWireMessage(byte[] packet) throws MqttException {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet));
			byte first = in.readByte();
			// The byte is sign-extended before the shift, so the mask keeps only the nibble. 0xD0
			// (-48) still yields 13.
			byte type = (byte) ((first >>> 4) & 0x0F);
			byte info = (byte) (first & 0x0F);
			long remaining = readMBI(in).getValue();
			byte[] data = new byte[(int) remaining];
			// A packet shorter than its stated length throws EOFException here, which the last
			// catch wraps.
			in.readFully(data);
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			switch (type) {
			case 1:
				return new MqttConnect(info, data);
			case 2:
				return new MqttConnack(info, data);
			case 3:
				return new MqttPublish(info, data);
			case 4:
				return new MqttPubAck(info, data);
			case 5:
				return new MqttPubRec(info, data);
			case 6:
				return new MqttPubRel(info, data);
			case 7:
				return new MqttPubComp(info, data);
			case 12:
				MqttPingReq ping = new MqttPingReq();
				// In a PINGREQ, flag bit 0 marks it active and bit 1 says a 4-byte app id follows.
				ping.isActive = (info & 0x01) != 0;
				if ((info & 0x02) != 0) {
					ping.appId = dis.readInt();
				}
				return ping;
			case 13:
				return new MqttPingResp();
			case 15:
				MqttExpand expand = new MqttExpand();
				expand.msgId = dis.readLong();
				expand.appId = dis.readInt();
				expand.command = dis.readByte();
				// Even commands carry a one-byte return code: command 2 reads it, command 3 does
				// not.
				if (expand.command % 2 == 0) {
					expand.returnCode = dis.readByte();
				}
				// Whatever follows is taken as the UTF-8 payload, then handed to setPayload.
				byte[] rest = new byte[dis.available()];
				dis.readFully(rest);
				expand.payload = new String(rest, "UTF-8");
				expand.setPayload();
				return expand;
			default:
				// Types 0, 8–11 and 14 have no case and fail with reason code 32108.
				throw ExceptionHelper.createMqttException(32108);
			}
		} catch (MqttException me) {
			// Rethrown as is, so its reason code is not wrapped again by the catch below.
			throw me;
		} catch (Exception e) {
			throw ExceptionHelper.createMqttException(e);
		}
	}

	public String toString() {
		return getClass().getSimpleName() + " msgId = " + msgId + " appId = " + appId;
	}
}
