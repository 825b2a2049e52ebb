/*
 * Wraps a stream and reads one whole MQTT packet at a time: it checks the fixed-header type and
 * remaining length, copies the full packet into a byte array and hands that array to
 * MqttWireMessage.createWireMessage.
 */
package com.tencent.android.tpush.im.protocol.wire;

import com.tencent.android.tpush.im.protocol.ExceptionHelper;
import com.tencent.android.tpush.im.protocol.MqttException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that reads MQTT wire messages from an underlying stream.
 */
public class MqttInputStream extends InputStream {
	private static final long MAX_REMAINING_LENGTH = 268435455L;
	private static final int READ_CHUNK_SIZE = 8192;

	private DataInputStream in;

	public MqttInputStream(InputStream in) {
		this.in = new DataInputStream(in);
	}

	/**
	 * @see java.io.InputStream#available()
	 */
	public int available() throws IOException {
		return in.available();
	}

	/**
	 * @see java.io.InputStream#close()
	 */
	public void close() throws IOException {
		in.close();
	}

	/**
	 * @see java.io.InputStream#read()
	 */
	public int read() throws java.io.IOException {
		return in.read();
	}

	public MqttWireMessage readMqttWireMessage() throws Exception, MqttException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte first = in.readByte();
		byte type = (byte) ((first >>> 4) & 0x0F);
		if (type <= 0 || type > 15) {
			throw ExceptionHelper.createMqttException(32108);
		}
		long msgLen = MqttWireMessage.readMBI(in).getValue();
		// 268435455 is the largest remaining length that four length bytes can encode, so larger
		// or negative values are rejected before anything is allocated.
		if (msgLen < 0 || msgLen > MAX_REMAINING_LENGTH) {
			throw ExceptionHelper.createMqttException(32108);
		}
		// The header is written back into the buffer so that the array passed on holds the full
		// packet, header included.
		baos.write(first);
		baos.write(MqttWireMessage.encodeMBI(msgLen));

		// Reading in chunks of at most 8192 bytes avoids allocating the whole declared length up
		// front; a 20000-byte body is read as 8192, 8192 and 3616.
		byte[] buffer = new byte[(int) Math.min(msgLen, READ_CHUNK_SIZE)];
		long remaining = msgLen;
		while (remaining > 0) {
			int count = (int) Math.min(remaining, buffer.length);
			in.readFully(buffer, 0, count);
			baos.write(buffer, 0, count);
			remaining -= count;
		}
		return MqttWireMessage.createWireMessage(baos.toByteArray());
	}
}
