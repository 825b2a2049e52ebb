package com.tencent.android.tpush.im.protocol.wire;

/**
 * A value read as a multi-byte integer, with the number of bytes it took.
 */
public class MultiByteInteger {
	private long value;
	private int length;

	public MultiByteInteger(long value, int length) {
		this.value = value;
		this.length = length;
	}

	public long getValue() {
		return value;
	}
}
