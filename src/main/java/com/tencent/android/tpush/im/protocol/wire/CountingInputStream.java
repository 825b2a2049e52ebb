/*
 * Wraps a stream and counts each byte read. Bulk reads are counted too, because InputStream's
 * default read(byte[]) is built on read().
 */
package com.tencent.android.tpush.im.protocol.wire;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that counts the bytes read through it.
 */
public class CountingInputStream extends InputStream {
	private InputStream in;
	private int counter;

	public CountingInputStream(InputStream in) {
		this.in = in;
		this.counter = 0;
	}

	public int read() throws IOException {
		int i = in.read();
		// Only real bytes count; the -1 returned at end of stream does not.
		if (i != -1) {
			counter++;
		}
		return i;
	}

	public int getCounter() {
		return counter;
	}
}
